package br.com.seldetra.signer.xades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.NodeTriple;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.IdGenerator;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.CRLValuesType;
import br.com.seldetra.signer.xml.schema.EncapsulatedPKIDataType;
import br.com.seldetra.signer.xml.schema.OCSPValuesType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.RevocationValuesType;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

/**
 * Implementação do atributo <strong>CRLValues</strong>.
 *
 */
public class GeracaoCRLs extends GeracaoAtributo {

	/** Agrupamento das LCRs. */
	private Set<X509LCR> crls = new HashSet<X509LCR>();

	/** Agrupamento da resposta OCSP. */
	private Set<RespostaOCSP> ocspResponses = new HashSet<RespostaOCSP>();

	/**
	 * Construtor da classe.
	 *
	 * @param contextoXML O contexto da assinatura XML
	 * @param contextoAssinador O contexto do assinador
	 * @param fabrica O fabricador de objetos JAXB
	 * @param nodoAssinatura O nodo de assinatura
	 * @param posicao A posicao da assinatura
	 * @param contextoNodo O contexto com os nodos de assinatura
	 * @param geradorId O gerador de identificadores
	 */
	public GeracaoCRLs(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador, ObjectFactory fabrica, SignatureType nodoAssinatura, int posicao, NodeTriple contextoNodo, IdGenerator geradorId) {
		super(contextoXML, contextoAssinador, fabrica, nodoAssinatura, posicao, contextoNodo, geradorId);
	}

	/**
	 * Inicializa as LCRs e a resposta OCSP a partir do contexto do assinador.
	 *
	 * @throws ExcecaoXML Saltada caso a lista de LCRs esteja vazia.
	 */
	public void inicializarAtributo() throws ExcecaoXML {
		
		// Revocation values are collected only for complete signatures whose policy profile is
		// neither ETSI_B nor ETSI_T. Otherwise both sets stay empty.
		if(super.contextoXML.isGerarAssinaturaCompleta() && 
				super.contextoXML.getPoliticaAssinatura().getPerfil() != Perfil.ETSI_B && 
				super.contextoXML.getPoliticaAssinatura().getPerfil() != Perfil.ETSI_T ) {
			List<X509LCR> lcrs = super.contextoAssinador.getLCRs();
			
			// An empty LCR list is an error here. atualizarAtributo has no such check and adds
			// whatever the context holds.
			if (lcrs.isEmpty()) 
				throw new ExcecaoXML("excecao.signer.xades.lista.nula_vazia.LCR");
			
			crls.addAll(lcrs);
			
			// Apenas acrescenta de novo na lista, se veio a resposta OCSP
			if (super.contextoAssinador.getRespostaOCSP() != null) {
				ocspResponses.add(super.contextoAssinador.getRespostaOCSP());
			}
		}		
		
	}

	/**
	 * Acrescenta as LCRs e a resposta OCSP atuais do contexto do assinador.
	 */
	public void atualizarAtributo() {
		// Has no profile or completeness check. Because these are sets, an entry the set already
		// considers equal is not added twice.
		crls.addAll(super.contextoAssinador.getLCRs());
		
		if (super.contextoAssinador.getRespostaOCSP() != null) {
			ocspResponses.add(super.contextoAssinador.getRespostaOCSP());
		}
	}	
	
	/* (non-Javadoc)
	 * @see br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo#gerarAtributo()
	 */
	@Override
	public void gerarAtributo() throws ExcecaoXML {
		try {
			super.atributo = super.fabrica.createRevocationValuesType();
			// The OCSP elements are built from the collected responses, and
			// OCSPValues is set only when at least one exists.
			if (!ocspResponses.isEmpty()){
				OCSPValuesType ocspValues = super.fabrica.createOCSPValuesType();
				for (RespostaOCSP ocsp : ocspResponses) {
					EncapsulatedPKIDataType ocspEncapsulated = super.fabrica.createEncapsulatedPKIDataType();
					ocspEncapsulated.setEncoding("http://uri.etsi.org/01903/v1.2.2#DER");
					ocspEncapsulated.setValue(formataBase64String(DatatypeConverter.printBase64Binary(ocsp.getOcspResp().getEncoded())));
					ocspValues.getEncapsulatedOCSPValue().add(ocspEncapsulated);
				}
				((RevocationValuesType)super.atributo).setOCSPValues(ocspValues);
			}
			
			// CRLValues is always set, even when the set is empty.
			CRLValuesType crlValues = super.fabrica.createCRLValuesType();
			
			// The iteration order of the HashSet, not the order returned by getLCRs, decides the
			// order of the encapsulated CRLs.
			for (X509LCR lcr : crls) {
				EncapsulatedPKIDataType crlEncapsulated = super.fabrica.createEncapsulatedPKIDataType();
				crlEncapsulated.setEncoding("http://uri.etsi.org/01903/v1.2.2#DER");
				crlEncapsulated.setValue(formataBase64String(DatatypeConverter.printBase64Binary(lcr.getX509crl().getEncoded())));
				crlValues.getEncapsulatedCRLValue().add(crlEncapsulated);
			}			
			
			((RevocationValuesType)super.atributo).setCRLValues(crlValues);
			
		} catch (Exception e) {
			// Any failure, including OCSP encoding, is reported with the LCR decoding message key.
			throw new ExcecaoXML("excecao.signer.xades.decodificacao.lcr", e);
		}	
	}
}

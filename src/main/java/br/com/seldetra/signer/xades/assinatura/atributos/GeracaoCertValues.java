package br.com.seldetra.signer.xades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.NodeTriple;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.IdGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureQNames;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.CertificateValuesType;
import br.com.seldetra.signer.xml.schema.EncapsulatedPKIDataType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.List;

import javax.xml.bind.DatatypeConverter;

/**
 * Implementação do atributo <strong>CertValues</strong>.
 *
 */
public class GeracaoCertValues extends GeracaoAtributo {
	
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
	public GeracaoCertValues(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador, ObjectFactory fabrica, SignatureType nodoAssinatura, int posicao, NodeTriple contextoNodo, IdGenerator geradorId) {
		super(contextoXML, contextoAssinador, fabrica, nodoAssinatura, posicao, contextoNodo, geradorId);
		// The QName this attribute is generated under.
		super.id = SignatureQNames.CERTIFICATE_VALUES;
	}

	/* (non-Javadoc)
	 * @see br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo#gerarAtributo()
	 */
	@Override
	public void gerarAtributo() throws ExcecaoXML {	
		
		// Certificate values are written only for complete signatures. Otherwise atributo is left
		// untouched.
		if(!super.contextoXML.isGerarAssinaturaCompleta())
			return;
		
		List<X509Certificado> cadeia = super.contextoAssinador.getCadeia();
		
		// A null or empty chain is an error.
		if (cadeia == null || cadeia.isEmpty())
			throw new ExcecaoXML("excecao.signer.xades.lista.nula_vazia.certificados");

		// atributo is assigned before the loop, so a failure on one certificate leaves it holding
		// the certificates encoded so far.
		super.atributo = super.fabrica.createCertificateValuesType();
		
		// Certificates are encapsulated in the order getCadeia returns them, each as DER encoded
		// to base64 text.
		for (X509Certificado certificate : cadeia) {
			try {
				EncapsulatedPKIDataType encapsuledElemento = super.fabrica.createEncapsulatedPKIDataType();
				encapsuledElemento.setEncoding("http://uri.etsi.org/01903/v1.2.2#DER");
				encapsuledElemento.setValue(formataBase64String(DatatypeConverter.printBase64Binary(certificate.getEncoded())));
				
				((CertificateValuesType)super.atributo).getEncapsulatedX509CertificateOrOtherCertificate().add(encapsuledElemento);			
				
			} catch (Exception e) {
				throw new ExcecaoXML("excecao.signer.xades.decodificacao.certificado", e);
			} 
		}	
	}
}

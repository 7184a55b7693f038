/*
 * Builds the XAdES RevocationValues attribute from the signer context's CRLs and OCSP response,
 * each stored as base64 of its DER encoding. coletarRevogacao fills the lcrs set and must run
 * before gerarAtributo, which turns that set into CRL entries. The OCSP entry is instead read
 * straight from the signer context, so respostasOcsp plays no part in the output. Both collections
 * are HashSets, so repeated additions of an equal item are dropped.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.CRLValuesType;
import br.com.seldetra.signer.xml.schema.EncapsulatedPKIDataType;
import br.com.seldetra.signer.xml.schema.OCSPValuesType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.RevocationValuesType;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

/**
 * The Class RevocationValuesSetGenerator.
 */
public final class RevocationValuesSetGenerator extends GeracaoAtributo {

	/** The lcrs. */
	public Set<X509LCR> lcrs = new HashSet<>();
	
	/** The respostas ocsp. */
	public Set<RespostaOCSP> respostasOcsp = new HashSet<>();

	/**
	 * Instantiates a new revocation values generator.
	 *
	 * @param ctx the ctx
	 * @param dadosAssinante the dados assinante
	 * @param factory the factory
	 */
	public RevocationValuesSetGenerator(ContextoAssinaturaXML ctx, ContextoAssinador dadosAssinante, ObjectFactory factory) {
		super(ctx, dadosAssinante, factory, null, 0, null, null);
	}

	/**
	 * Coletar revogacao.
	 *
	 * @throws ExcecaoXML the excecao xml
	 */
	public final void coletarRevogacao() throws ExcecaoXML {
		// Perfil BASICO e T nao possuem o atributo
		if (contextoXML.isGerarAssinaturaCompleta() && contextoXML.getPoliticaAssinatura().getPerfil() != Perfil.ETSI_B
				&& contextoXML.getPoliticaAssinatura().getPerfil() != Perfil.ETSI_T) {
			
			// Reached only when a full signature is requested and the profile is neither ETSI_B
			// nor ETSI_T; otherwise lcrs stays empty.
			List<X509LCR> lcrsAssinador = contextoAssinador.getLCRs();

			// An empty CRL list stops signing here rather than yielding an attribute with no CRLs.
			if (lcrsAssinador.isEmpty()) {
				throw new ExcecaoXML("excecao.signer.xades.lista.nula_vazia.LCR");
			}

			lcrs.addAll(lcrsAssinador);

			if (contextoAssinador.getRespostaOCSP() != null) {
				respostasOcsp.add(contextoAssinador.getRespostaOCSP());
			}
		}
	}

	/**
	 * Adicionar revogacao.
	 */
	private void adicionarRevogacao() {
		// Unlike coletarRevogacao, this adds without the profile check and accepts an empty CRL
		// list.
		lcrs.addAll(contextoAssinador.getLCRs());

		if (contextoAssinador.getRespostaOCSP() != null) {
			respostasOcsp.add(contextoAssinador.getRespostaOCSP());
		}
	}

	/**
	 * Obtem atributo.
	 *
	 * @throws ExcecaoXML the excecao xml
	 */
	@Override
	public final void gerarAtributo() throws ExcecaoXML {
		try {
			atributo = fabrica.createRevocationValuesType();
			RespostaOCSP resposta = contextoAssinador.getRespostaOCSP();

			// OCSPValues is set only when a response exists, while CRLValues below is always set,
			// even as an empty list when lcrs is empty.
			if (resposta != null) {
				OCSPValuesType ocspValue = fabrica.createOCSPValuesType();
				EncapsulatedPKIDataType data = fabrica.createEncapsulatedPKIDataType();

				data.setEncoding("http://uri.etsi.org/01903/v1.2.2#DER");

				data.setValue(formataBase64String(DatatypeConverter.printBase64Binary(resposta.getOcspResp().getEncoded())));

				ocspValue.getEncapsulatedOCSPValue().add(data);
				((RevocationValuesType) atributo).setOCSPValues(ocspValue);
			}

			// LCR Values
			CRLValuesType crlValue = fabrica.createCRLValuesType();

			for (X509LCR lcr : lcrs) {
				EncapsulatedPKIDataType data = fabrica.createEncapsulatedPKIDataType();

				data.setEncoding("http://uri.etsi.org/01903/v1.2.2#DER");

				data.setValue(formataBase64String(DatatypeConverter.printBase64Binary(lcr.getX509crl().getEncoded())));
				crlValue.getEncapsulatedCRLValue().add(data);
			}

			((RevocationValuesType) atributo).setCRLValues(crlValue);

		} catch (Exception e) {
			// Any failure, including encoding the OCSP response, is reported under the CRL
			// decoding message key, with the cause attached.
			throw new ExcecaoXML("excecao.signer.xades.decodificacao.lcr", e);
		}
	}
}

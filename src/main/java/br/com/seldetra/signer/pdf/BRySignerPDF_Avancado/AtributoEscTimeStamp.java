/*
 * Builds the CAdES escTimeStamp unsigned attribute, and only when the context asks for a complete
 * signature. The class overrides the inherited TimestampAttributeGenerator's digest step with
 * computeDigestBytes. That digest covers, in a fixed order: the signature block at this index,
 * every signature time-stamp attribute, and the certificate-refs and revocation-refs attributes
 * already held in helper's unsigned set.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe para geração do atributo de resumo de carimbo de tempo para a assinatura CAdES
 *
 */
public class AtributoEscTimeStamp extends TimestampAttributeGenerator {
	
	/**
	 * Construtor
	 * @param context context de assinatura
	 * @param signer signer
	 * @param holder holder
	 * @param helper parâmetros
	 * @param index tipo de atributo
	 */
	public AtributoEscTimeStamp(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		// The holder argument is dropped and null is passed instead; helper and index go through
		// unchanged.
		super(context, signer, null, helper, index);
		attributeId = PKCSObjectIdentifiers.id_aa_ets_escTimeStamp;
	}
	
	/**
	 * Método responsável por gerar o Attribute
	 * @return Attribute gerado
	 * @throws ExcecaoCMS caso ocorra alguma falha
	 */
	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {
		// When a complete signature is not requested, callers receive null rather than an
		// attribute.
		if (!context.isGerarAssinaturaCompleta()) {
			return null;
		}
		
		return super.createAttribute();
	}
	
	@Override
	protected final byte[] computeDigestBytes() throws ExcecaoCMS {
		byte[] resumo = null;
		try {
			MessageDigest digest = null;		
			AttributeTable unsignedAttrs = null;

			Attribute referenciasCertificadosAtributo = null;
			Attribute valoresRevogacaoAtributo = null;
			
			// Requires the "BC" provider to be registered; otherwise getInstance throws, and the
			// catch below wraps the failure.
			digest = MessageDigest.getInstance(context.getAlgoritmoHashString(), "BC");
			byte[] blocoDeAssinatura = context.getBlocoDeAssinatura(this.index);
			digest.update(blocoDeAssinatura);
			
			// Needs helper and its unsigned attributes to be set before this runs, because every
			// value hashed after the signature block comes from that table.
			unsignedAttrs = new AttributeTable(helper.atributosNaoAssinados);
    		
			// If there are no time-stamp tokens, the vector is empty and the loop adds nothing to
			// the digest.
			ASN1EncodableVector carimbos = unsignedAttrs.getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
	   		for (int n = 0; n < carimbos.size(); n++) {
	   			Attribute carimboAtributo = (Attribute)carimbos.get(n);
	   			// The attribute type and its value set are hashed separately, not the encoded
	   			// Attribute as a whole; changing the order of updates changes the resulting hash.
	   			digest.update(carimboAtributo.getAttrType().getEncoded());
	   			digest.update(carimboAtributo.getAttrValues().getEncoded());
	   		}
	    		
	   		// Certificate refs are optional; when the attribute is absent, it is simply left out
	   		// of the digest.
	   		referenciasCertificadosAtributo = unsignedAttrs.get(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
	   		if (referenciasCertificadosAtributo != null) {
	   			digest.update(referenciasCertificadosAtributo.getAttrType().getEncoded());
	   			digest.update(referenciasCertificadosAtributo.getAttrValues().getEncoded());
		   	}
		   	
	   		valoresRevogacaoAtributo = unsignedAttrs.get(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
		   	if (valoresRevogacaoAtributo != null) {
		   		digest.update(valoresRevogacaoAtributo.getAttrType().getEncoded());
		   		digest.update(valoresRevogacaoAtributo.getAttrValues().getEncoded());
		   	}
		   	
			resumo = digest.digest();
		}catch (Exception e) {
			// Any failure, including an unknown hash algorithm name or a bad encoding, surfaces as
			// this single message key.
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.carimbo.escTimeStampToken", e);	
		}
		return resumo;
	}
}

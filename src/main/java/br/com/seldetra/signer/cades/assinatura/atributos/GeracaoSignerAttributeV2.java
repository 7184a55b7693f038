/*
 * Builds a signer attribute from free text that the signing context holds for this generator's
 * position, and stores it under CadesOids.signerAttributeV2Oid. When that text is null or empty,
 * gerarAtributo returns null and no attribute is produced.
 */
package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.esf.SignerAttribute;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * Dados responsáveis por gerar o DadosAtributo referente ao atributo signerAttributeV2Oid
 *
 *
 */
public class GeracaoSignerAttributeV2 extends GeracaoAtributo {

	/**
	 * This class has the same encoding as GeracaoSignerAttribute. It is stored under
	 * CadesOids.signerAttributeV2Oid instead of id_aa_ets_signerAttr.
	 */
	public GeracaoSignerAttributeV2(ContextoAssinaturaCMS contextoCMS,
			ContextoAssinador contextoAssinador,
			CmsSignatureBuilder cmsSignatureBuilder, SignerInfoWrapper cmsSignerInfo, int posicao) {
		super(contextoCMS, contextoAssinador, cmsSignatureBuilder, cmsSignerInfo, posicao);
		// The oid field set here becomes the type of the attribute that gerarAtributo returns.
		oid = CadesOids.signerAttributeV2Oid;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {
		// Text is taken by position. Null or empty text produces no attribute.
		String signerRole = contextoCMS.getInformacao(posicao);
		// Only non-empty text yields an attribute, so a position with no text, or with text "",
		// gives null to the caller.
		if (signerRole != null && !signerRole.isEmpty()) {
			DERUTF8String derUTF8String = new DERUTF8String(signerRole);
			// The text becomes the single UTF8String value of an id-at-name attribute, and that is
			// the only claimed attribute inside the SignerAttribute.
			org.bouncycastle.asn1.x509.Attribute attr = new org.bouncycastle.asn1.x509.Attribute(X509ObjectIdentifiers.id_at_name, new DERSet(derUTF8String));
			SignerAttribute signerAttr = new SignerAttribute(new org.bouncycastle.asn1.x509.Attribute[] { attr });
			// The values set of the returned attribute holds exactly one SignerAttribute.
			DERSet values = new DERSet(signerAttr);
			return new Attribute(oid, values);
		} else {
			return null;
		}
	}

}

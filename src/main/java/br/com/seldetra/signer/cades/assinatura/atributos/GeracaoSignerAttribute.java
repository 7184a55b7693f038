/*
 * Builds the signer-attributes signed attribute holding the role text for the signer at this
 * position, taken from the CMS context. The text is wrapped as a single X.509 name attribute in a
 * UTF8String; when there is no role text, no attribute is produced.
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
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * Dados responsáveis por gerar o DadosAtributo referente ao atributo id_aa_ets_signerAttr
 *
 *
 */
public class GeracaoSignerAttribute extends GeracaoAtributo {

    public GeracaoSignerAttribute(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
                                   CmsSignatureBuilder cmsSignatureBuilder, SignerInfoWrapper cmsSignerInfo, int posicao) {
         super(contextoCMS, contextoAssinador, cmsSignatureBuilder, cmsSignerInfo, posicao);
         // The inherited oid field names the attribute type used when wrapping the value below.
         oid = PKCSObjectIdentifiers.id_aa_ets_signerAttr;
     }

    /**
	 * @see br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo
	 */
	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {
		// posicao selects which signer's information is read, so each signer in a multi-signer
		// structure can carry its own role.
		String signerRole = contextoCMS.getInformacao(posicao);
		// Both null and an empty string lead to the null result below.
		if(signerRole != null && !signerRole.isEmpty()){
			DERUTF8String derUTF8String = new DERUTF8String(signerRole);
	        // The role is stored as a claimed attribute of type id-at-name with a one-element
	        // value set.
	        org.bouncycastle.asn1.x509.Attribute attr = new org.bouncycastle.asn1.x509.Attribute(X509ObjectIdentifiers.id_at_name, new DERSet(derUTF8String));
	        SignerAttribute signerAttr = new SignerAttribute(new org.bouncycastle.asn1.x509.Attribute[] { attr });
	        DERSet values = new DERSet(signerAttr);
	        return new Attribute(oid, values);
		}else{
			// Null tells the caller to add no signer attribute for this signer.
			return null;
		}
	}

}

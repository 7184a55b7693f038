/*
 * Copies the raw policy bytes from the signing context into a one-value CMS attribute when the
 * policy's standard is PADES. gerarAtributo builds the value directly from contextoCMS, so the
 * context must already hold a policy. No exception wrapping is done here.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

/**
 * For PAdES policies only: carries the policy's raw bytes as an OCTET STRING under bryOid49. Any
 * other standard returns null, and the attribute is left out.
 */
public class SignaturePolicyAttribute extends GeracaoAtributo
{
    public SignaturePolicyAttribute(ContextoAssinaturaCMS cms, ContextoAssinador contextoAssinador,
                                    CmsSignatureBuilder signatureBuilder, SignerInfoWrapper signerInfos)
    {
        // Position 0 is handed to GeracaoAtributo and is not read in this class.
        super(cms, contextoAssinador, signatureBuilder, signerInfos, 0);
    }

    @Override
    public Attribute gerarAtributo() throws ExcecaoCMS
    {
        if (this.contextoCMS.getPoliticaAssinatura().getPadrao() != Padrao.PADES)
        {
            return null;
        }

        // OCTET STRING
        DEROctetString derOctetString = new DEROctetString(this.contextoCMS
                .getPoliticaAssinatura()
                .getBytesPolitica());

        // The OCTET STRING goes into a one-element SET, the form CMS attribute values take.
        DERSet attrValue = new DERSet(derOctetString);

        return new Attribute(CadesOids.pbadPolicyArtifactOid, attrValue);
    }
}

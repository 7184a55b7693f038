/*
 * Wraps the PAdES LPA held by GerenciadorLPA as a single-valued CMS attribute, built on demand by
 * gerarAtributo. The policy read from contextoCMS decides whether anything is built, so the
 * context must already hold a policy before the call. A non-PAdES policy yields null, meaning no
 * attribute.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

/**
 * For PAdES policies only: carries the LPA bytes as an OCTET STRING under bryOid50. Any other
 * standard returns null.
 */
public class PadesLpaArtifactAttribute extends GeracaoAtributo
{
    public PadesLpaArtifactAttribute(ContextoAssinaturaCMS cms,
                                     ContextoAssinador contextoAssinador,
                                     CmsSignatureBuilder signatureBuilder,
                                     SignerInfoWrapper signerInfos)
    {
        // Position 0 is passed through to GeracaoAtributo and is not read anywhere in this class.
        super(cms, contextoAssinador, signatureBuilder, signerInfos, 0);
    }

    @Override
    public Attribute gerarAtributo() throws ExcecaoCMS
    {
        if (this.contextoCMS.getPoliticaAssinatura().getPadrao() == Padrao.PADES)
        {
            LPA lpa;

            try
            {
                // The LPA is fetched on every call, not cached here. Any failure while loading it
                // or reading its bytes lands in the catch below as ExcecaoCMS.
                lpa = GerenciadorLPA.getInstance(Padrao.PADES)
                        .getLPA(Padrao.PADES);

                // OCTET STRING
                DEROctetString derOctetString = new DEROctetString(lpa.getBytesLPA());

                // CMS attribute values are a SET, so the single OCTET STRING is wrapped in a
                // one-element set.
                DERSet attrValue = new DERSet(derOctetString);

                return new Attribute(CadesOids.pbadLpaArtifactOid, attrValue);
            }
            catch (Exception excecaoPadraoJava)
            {
                // A failure to load the LPA stops attribute generation with an exception instead
                // of silently leaving the attribute out.
                throw new ExcecaoCMS("excecao.signer.cades.PBADLPAArtifact", excecaoPadraoJava);
            }
        }

        return null;
    }
}

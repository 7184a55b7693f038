package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Esta classe é a base para qualquer método de gerar parâmetro que usa o CMSSignature para gerar um carimbo.
 */
public abstract class TimestampAttributeBase extends GeradorAtributoAssinado
{

    /**
     * Base for attributes whose value is a timestamp token over the result of computeDigest.
     * Subclasses supply only the digest.
     */
    public TimestampAttributeBase(ContextoAssinaturaCades contexto, ContextoAssinador assinador, ContainerCMS provedor, AssinaturaCMS parametros, int tipoAtributo)
    {
        super(contexto, assinador, provedor, parametros, tipoAtributo);
    }

    /**
     * Método responsável por gerar o atributo de id definido e carimbado pela AC
     *
     * @return attribute
     * @throws ExcecaoCMS
     */
    @Override
    public Attribute gerarAtributo() throws ExcecaoCMS
    {
        // Digest errors surface as the subclass's own ExcecaoCMS, outside the generic timestamp
        // error below.
        byte[] digest = computeDigest();

        try
        {
            CMSSignedData carimbo = assinador.gerarCarimbo(contexto, digest);
            // The timestamper's certificates, CRLs and OCSP response go into the container only
            // when the policy requires both the chain and the CRL unsigned attributes. Requiring
            // the chain alone adds nothing.
            if (contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(SignatureOids.chainAttrOid.getId()) &&
                    contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(SignatureOids.crlAttrOid.getId()))//Política exige cadeia e LCRs: inclui os dados do carimbador
            {
                provedor.addCertificates(assinador.getCadeia());
                provedor.addCrls(assinador.getLCRs());
                provedor.addOcspResponse(assinador.getRespostaOCSP());
            }
            // The whole token ContentInfo becomes the single attribute value.
            ASN1Set asn1Set = new DERSet(carimbo.toASN1Structure());
            return new Attribute(oidAtributo, asn1Set);
        } catch (Exception ex) {
            throw new ExcecaoCMS("excecao.signer.cades.carimbo", ex);
        }
    }

    /**
     * Método responsável por calcular o digest para basear o carimbo
     *
     * @return digest
     * @throws ExcecaoCMS
     */
    protected abstract byte[] computeDigest() throws ExcecaoCMS;
}

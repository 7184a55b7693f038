/*
 * When the signature policy's standard is PAdES, embeds the PAdES LPA signature as an attribute.
 * The LPA's CMS bytes come from GerenciadorLPA, and its embedded certificate gets a fresh CMS
 * context. The certificate's chain is checked and CRLs are fetched, then certificate-values and
 * revocation-values attributes replace the LPA signer's unsigned attributes. The re-encoded
 * ContentInfo becomes the attribute's single value. validateChain runs before the attributes are
 * built and works on the shared ContextoAssinador's chain and CRLs.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.X509LCRInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class PadesLpaSignatureAttribute extends GeracaoAtributo
{

    public PadesLpaSignatureAttribute(ContextoAssinaturaCMS cms,
                                      ContextoAssinador contextoAssinador,
                                      CmsSignatureBuilder signatureBuilder,
                                      SignerInfoWrapper signerInfos)

    {
        super(cms, contextoAssinador, signatureBuilder, signerInfos, 0);
    }

    @Override
    public Attribute gerarAtributo() throws ExcecaoCMS
    {
        if (this.contextoCMS.getPoliticaAssinatura().getPadrao() == Padrao.PADES)
        {
            try
            {
                byte[] bytesLPA = GerenciadorLPA.getInstance(Padrao.PADES)
                        .getAssinaturaLPA(Padrao.PADES);

                CMSSignedData cmsSignedData = new CMSSignedData(bytesLPA);

                // aqui recuperamos o certificado interno a assinatura
                Collection certCollectionInner = cmsSignedData.getCertificates().getMatches(null);

                // The first certificate stored in the LPA is taken as the LPA signer's
                // certificate. An LPA with no certificates fails here with NoSuchElementException,
                // which is wrapped in ExcecaoCMS.
                X509CertificateHolder certHolder = (X509CertificateHolder) certCollectionInner.iterator().next();

                X509Certificado certificadoLpa = new X509Certificado(new ByteArrayInputStream(certHolder.getEncoded()));

                // assume-se SOMENTE um signatario na assinatura
                //noinspection unchecked
                Collection<SignerInformation> signerInfos = cmsSignedData
                        .getSignerInfos()
                        .getSigners();

                SignerInformation signerInfo = signerInfos.iterator().next();

                PoliticaAssinatura politicaAssinatura = this.contextoCMS.getPoliticaAssinatura();
                // A separate context holds the LPA certificate, the policy's profile, the policy
                // and this signature's hash algorithm. The LPA's evidence is therefore built with
                // the same algorithm as the main signature.
                ContextoAssinaturaCMS cmsWithVRIInfo = new ContextoAssinaturaCMS(certificadoLpa,
                        politicaAssinatura.getPerfil());

                cmsWithVRIInfo.setPoliticaAssinatura(politicaAssinatura);
                cmsWithVRIInfo.setAlgoritmoHash(this.contextoCMS.getAlgoritmoHash());

                this.validateChain(cmsWithVRIInfo);
                ASN1EncodableVector vector = this.buildUnsignedAttributes(cmsWithVRIInfo);

                AttributeTable unsignedAttributes = new AttributeTable(vector);

                // The LPA signer's existing unsigned attributes are replaced, not merged, by the
                // generated ones.
                signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo, unsignedAttributes);

                // The signer store is rebuilt with this one signer only.
                cmsSignedData = CMSSignedData.replaceSigners(cmsSignedData,
                        new SignerInformationStore(Collections.singleton(signerInfo)));

                // pegamos toda a ContentInfo aqui, nao somente o valor
                ASN1InputStream asn1InputStream = new ASN1InputStream(cmsSignedData.getEncoded());
                // The whole ContentInfo, content type included, is decoded from the re-encoded
                // CMS, so the attribute value is a complete CMS structure.
                ContentInfo contentInfo = ContentInfo.getInstance(asn1InputStream.readObject());
                asn1InputStream.close();

                DERSet attrValue = new DERSet(contentInfo);
                return new Attribute(CadesOids.pbadLpaSignatureOid, attrValue);
            }
            catch (Exception excecaoPadraoJava)
            {
                throw new ExcecaoCMS("excecao.signer.cades.PBADLPASignature", excecaoPadraoJava);
            }
        }

        return null;
    }

    /**
     * Resolves and checks the LPA certificate's chain through the shared signer context. It then
     * fetches CRLs for that chain with the LPA certificate in front, and checks that the CRLs held
     * by the signer context pair one to one with its chain. Each lookup failure is rewrapped as
     * ExcecaoCMS with its own message key.
     */
    private void validateChain(ContextoAssinaturaCMS contextoCMS) throws ExcecaoCMS
    {
        X509Certificado certificado = contextoCMS.getCertificado();

        List<X509Certificado> cadeia;

        try
        {
            cadeia = this.contextoAssinador.getCadeia(certificado);

        }
        catch (ExcecaoSigner excecaoSigner)
        {
            throw new ExcecaoCMS("excecao.signer.cades.finalizar.lpa.cadeia", excecaoSigner);
        }

        // The chain is checked before the LPA certificate is inserted, so validateIssuerChain
        // receives issuers only.
        PadesLpaSignatureAttribute.validateIssuerChain(cadeia, certificado);

        // o certificado assinante e adicionado na posicao 0 da cadeia
        cadeia.add(0, certificado);

        try
        {
            this.contextoAssinador.getLCRs(cadeia);
        }
        catch (ExcecaoSigner excecaoSigner)
        {
            throw new ExcecaoCMS("excecao.signer.cades.finalizar.lpa.lcr", excecaoSigner);
        }

        // removendo o certificado inicial da cadeia do assinador
        this.contextoAssinador.getCadeia().remove(0);

        // The CRLs checked are those now held by the signer context, compared against that
        // context's chain after its first entry was removed.
        PadesLpaSignatureAttribute.validateLcrs(this.contextoAssinador.getLCRs(), this.contextoAssinador.getCadeia());
    }

    /**
     * Passes only when CRLs and chain certificates pair one to one, each CRL's authority key
     * identifier equal to some certificate's subject key identifier. For example, the chain
     * [intermediate, root] with one CRL under each key leaves both lists empty. An extra CRL, a
     * missing CRL, or a certificate without a subject key identifier leaves an element over and
     * throws.
     */
    private static void validateLcrs(List<X509LCR> lcrs, List<X509Certificado> cadeia) throws ExcecaoCMS
    {
        List<X509LCRInfo> lcrsInfo = new ArrayList<>();

        for (X509LCR lcr : lcrs)
        {
            X509LCRInfo lcrInfo = new X509LCRInfo();

            lcrInfo.setChaveAutoridade(lcr.getChaveDaAutoridade());

            lcrsInfo.add(lcrInfo);
        }

        // Matched certificates are removed from a copy, so the caller's list keeps its entries.
        List<X509Certificado> cadeiaTmp = new ArrayList<>(cadeia);

        for (int i = 0; i < lcrsInfo.size(); i++)
        {
            X509LCRInfo lcrInfo = lcrsInfo.get(i);

            for (int j = 0; j < cadeiaTmp.size(); j++)
            {
                X509Certificado certificado = cadeiaTmp.get(j);

                // compara a chave da entidade com a chave da autoridade da LCR
                if (certificado.getChaveDeEntidade() != null &&
                        certificado.getChaveDeEntidade().equals(lcrInfo.getChaveAutoridade()))
                {
                    lcrsInfo.remove(i);

                    // retiramos da lista para que a excecao seja lancada
                    // caso sobrem elementos sem correspondencia
                    cadeiaTmp.remove(j);

                    // a remocao na lista acima acerta o indice
                    // assim temos que retornar uma posicao (-1)
                    i--;
                    break;
                }
            }
        }

        if (!lcrsInfo.isEmpty() || !cadeiaTmp.isEmpty())
        {
            throw new ExcecaoCMS("excecao.signer.cades.inicializar.lcr.invalida");
        }
    }

    /**
     * Walks upward from the given certificate. A chain entry whose subject key identifier equals
     * the current authority key identifier becomes current and is removed. The scan never
     * restarts, so issuers must appear in order going upward. For example, with [intermediate,
     * root], the signer reaches intermediate, then root, the list empties, and the self-signed
     * root ends the walk.
     */
    private static void validateIssuerChain(List<X509Certificado> cadeia, X509Certificado certificado) throws ExcecaoCMS
    {
        List<X509Certificado> cadeiaTmp = new ArrayList<>(cadeia);

        for (int j = 0; j < cadeiaTmp.size(); j++)
        {
            X509Certificado certificadoAux = cadeiaTmp.get(j);

            // compara a chave da entidade com a chave da autoridade do certificado atual
            if (certificadoAux.getChaveDeEntidade() != null &&
                    certificadoAux
                            .getChaveDeEntidade()
                            .equals(certificado.getChaveDaAutoridade()))
            {
                certificado = cadeiaTmp.remove(j);

                // a remocao na lista acima acerta o indice
                // assim temos que retornar uma posicao (-1)
                j--;
            }
        }

        // Leftover entries are certificates off the issuer path. An empty chain passes this check
        // and leaves the original certificate to be checked as the root.
        if (!cadeiaTmp.isEmpty())
        {
            throw new ExcecaoCMS("excecao.signer.cades.inicializar.cadeia.invalida");
        }
        else if (certificado.getChaveDaAutoridade() == null ||
                certificado.getChaveDaAutoridade().equals(certificado.getChaveDeEntidade()))
        {
            // A last certificate that names itself as issuer but is not self-signed falls through
            // to the exception below.
            if (certificado.isAutoAssinado())
            {
                // a cadeia termina em um certificado autoassinado
                return;
            }
        }

        throw new ExcecaoCMS("excecao.signer.cades.inicializar.cadeia.invalida");
    }

    /**
     * Builds the certificate-values attribute and then the revocation-values attribute. Each comes
     * from a new generator given the LPA context and the shared signer context.
     */
    private ASN1EncodableVector buildUnsignedAttributes(ContextoAssinaturaCMS cmsWithVRIInfo) throws ExcecaoCMS
    {
        ASN1EncodableVector vector = new ASN1EncodableVector();

        CertValuesAttributeGenerator certValuesAttributeGenerator = new CertValuesAttributeGenerator(cmsWithVRIInfo,
                this.contextoAssinador);

        vector.add(certValuesAttributeGenerator.gerarAtributo());

        RevocationValuesAttribute revocationValuesAttribute = new RevocationValuesAttribute(cmsWithVRIInfo,
                this.contextoAssinador);

        vector.add(revocationValuesAttribute.gerarAtributo());

        return vector;
    }

    private ASN1Encodable buildFirstUnsignedAttribute(ContextoAssinaturaCMS cmsWithVRIInfo) throws ExcecaoCMS
    {
        CertValuesAttributeGenerator certValuesAttributeGenerator = new CertValuesAttributeGenerator(cmsWithVRIInfo,
                this.contextoAssinador);

        return certValuesAttributeGenerator.gerarAtributo();
    }

    private ASN1Encodable buildSecondUnsignedAttribute(ContextoAssinaturaCMS cmsWithVRIInfo) throws ExcecaoCMS
    {
        RevocationValuesAttribute revocationValuesAttribute = new RevocationValuesAttribute(cmsWithVRIInfo,
                this.contextoAssinador);

        return revocationValuesAttribute.gerarAtributo();
    }
}

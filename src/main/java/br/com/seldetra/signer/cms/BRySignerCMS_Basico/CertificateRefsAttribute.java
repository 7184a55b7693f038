/*
 * Builds the certificate references attribute: a single SEQUENCE of OtherCertID entries, one per
 * certificate in the signer's chain. Each entry holds a digest of the certificate and the
 * certificate's issuer name and serial number. The attribute is produced only when the CMS context
 * asks for a complete signature. The result is stored per hash algorithm, so later calls with the
 * same algorithm return the same object.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

public class CertificateRefsAttribute extends GeracaoAtributo
{
    /**
     * Results are keyed by hash algorithm. Once an entry exists, the stored attribute is returned
     * as is, so later changes to the chain under the same algorithm are not reflected.
     */
    private Map<AlgoritmoHash, Attribute> attributeCache = new HashMap<>();

    public CertificateRefsAttribute(ContextoAssinaturaCMS cms, ContextoAssinador contextoAssinador) {
        super(cms, contextoAssinador, null, null, 0);
        this.oid = PKCSObjectIdentifiers.id_aa_ets_certificateRefs;
    }

    @Override
    public Attribute gerarAtributo() throws ExcecaoCMS
    {
        // Without a complete signature no attribute is built, and the caller gets null instead of
        // an empty attribute.
        if (!this.contextoCMS.isGerarAssinaturaCompleta())
        {
            return null;
        }

        AlgoritmoHash algoritmoHash = this.contextoCMS.getAlgoritmoHash();
        if (this.attributeCache.containsKey(algoritmoHash))
        {
            return this.attributeCache.get(algoritmoHash);
        }

        List<X509Certificado> cadeia = this.contextoAssinador.getCadeia();
        ASN1EncodableVector vector = new ASN1EncodableVector();

        // One AlgorithmIdentifier, built from the algorithm OID alone with no parameters, is
        // shared by every OtherCertID in the sequence.
        AlgorithmIdentifier algoritmoHashIdentifier = new AlgorithmIdentifier(algoritmoHash.getOid());
        for (X509Certificado certificado : cadeia)
        {
            try
            {
                // The issuer DN is reparsed from the issuer principal's DER encoding into an
                // X500Name. It is then wrapped as the only directoryName in GeneralNames.
                ASN1Object asn1Object = ASN1Primitive.fromByteArray(certificado
                        .getX509Certificate()
                        .getIssuerX500Principal()
                        .getEncoded());

                X500Name x500Name = X500Name.getInstance(asn1Object);
                GeneralName generalName = new GeneralName(x500Name);
                GeneralNames issuer = new GeneralNames(generalName);

                IssuerSerial issuerSerial = new IssuerSerial(issuer,
                        new ASN1Integer(certificado.getNumeroSerial()));

                byte[] hash = certificado.getHashCertificado(algoritmoHash);

                OtherCertID otherCertID = new OtherCertID(algoritmoHashIdentifier, hash, issuerSerial);
                vector.add(otherCertID);
            }
            catch (Exception excecaoPadraoJava)
            {
                // A failure while encoding, parsing or hashing any certificate aborts the whole
                // attribute, and nothing is cached for that algorithm.
                throw new ExcecaoCMS("excecao.signer.assinatura.certificateRefs", excecaoPadraoJava);
            }

        }

        // An empty chain still yields an attribute whose single value is an empty SEQUENCE.
        DERSet attrValue = new DERSet(new DERSequence(vector));

        Attribute atributo = new Attribute(this.oid, attrValue);
        this.attributeCache.put(algoritmoHash, atributo);

        return atributo;
    }
}

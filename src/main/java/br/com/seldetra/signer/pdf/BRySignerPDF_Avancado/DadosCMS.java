/*
 * Collects the parts of a CMS SignedData structure and writes them back out as an attached or a
 * detached signature. Those parts are digest algorithms, certificates, CRLs, OCSP responses and
 * signer infos. The constructors and loadSignature fill the state by streaming an existing
 * signature through the Bouncy Castle parser, and the add methods extend it one item at a time.
 * Digest algorithms, certificates and CRLs are each kept twice: as objects in a set and as ASN.1
 * entries in a vector. An entry is appended only when the set accepts the object as new, which
 * keeps each pair in step. buildSignedData assembles the vectors into a SignedData, the generate
 * methods encode it, and release closes the files held by the instance.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.OtherRevocationInfoFormat;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class DadosCMS
{

    /**
     * Encapsulated content info of type id-data with no content, so every SignedData built here
     * carries no eContent. Attached output gets its content from the streaming generator instead.
     */
    private final ContentInfo               contentInfo             = ContentInfo.getInstance( new DERSequence( CMSObjectIdentifiers.data ) );

    /**
     * Signature file the instance was parsed from; set by the two FileHandlerOutputStream
     * constructors and closed by release.
     */
    public FileHandlerOutputStream          originalDocument;

    /**
     * Paired with digestAlgorithmIds: an AlgorithmIdentifier is appended there only when this set
     * accepts the algorithm as new, so the encoded digestAlgorithms field holds one entry per
     * algorithm. Adding directly to this public set skips that pairing.
     */
    public final Set<AlgoritmoHash>         digestAlgorithms        = new HashSet<AlgoritmoHash>();

    private final ASN1EncodableVector       digestAlgorithmIds      = new ASN1EncodableVector();

    /**
     * Temporary copy of the signed content. generateAttachedSignature streams it into the output
     * and needs it to be non-null; loadSignature closes the previous file before replacing it.
     */
    public FileHandlerOutputStream          contentFile;
    /**
     * Filled only by the digest-list constructor, keyed by the algorithm inferred from each
     * digest's length.
     */
    public final Map<AlgoritmoHash, byte[]> digestValues            = new HashMap<AlgoritmoHash, byte[]>();

    /**
     * Paired with certificateEntries in the same way as the digest algorithms, so a certificate
     * seen twice is encoded once.
     */
    private final Set<X509Certificado>      certificates            = new HashSet<X509Certificado>();

    private final ASN1EncodableVector       certificateEntries      = new ASN1EncodableVector();

    /**
     * ocspResponses and ocspResponseAsn1 grow together in addOcspResponse. The ASN.1 list is what
     * gets encoded, and the other is what getOcspResponses copies.
     */
    private final List<RespostaOCSP>        ocspResponses           = new ArrayList<RespostaOCSP>();

    private final List<OCSPResponse>        ocspResponseAsn1        = new ArrayList<OCSPResponse>();

    /**
     * Paired with crlEntries; only a CRL the set accepts as new has its CertificateList appended
     * there.
     */
    private final Set<X509LCR>              crls                    = new HashSet<X509LCR>();

    private final ASN1EncodableVector       crlEntries              = new ASN1EncodableVector();

    /**
     * Public and reassignable, which is why addSignerInfo checks it for null. buildSignerInfoSet
     * encodes every entry.
     */
    public List<AssinaturaCMS>              signerInfos             = new ArrayList<AssinaturaCMS>();

    /**
     * True when the parsed signature itself carried the content, as opposed to content supplied
     * from a separate file.
     */
    public boolean                          hasSignedContent;

    public DadosCMS()
    {
    }

    public DadosCMS( ContextoAssinaturaCMS signatureContext ) throws ExcecaoCMS
    {
        // The context's certificate becomes the first entry of both certificate collections.
        addCertificate( signatureContext.getCertificado() );
    }

    /**
     * Copies the digest algorithm, certificate and CRL pairs and the ASN.1 OCSP list. Signer
     * infos, content and original files, digest values and the RespostaOCSP list are not copied.
     * As a result, getOcspResponses on the copy returns an empty list, while buildCrlSet can still
     * embed the copied responses.
     */
    public DadosCMS( DadosCMS signedDataBuilder )
    {
        digestAlgorithms.addAll( signedDataBuilder.digestAlgorithms );

        int size = signedDataBuilder.digestAlgorithmIds.size();
        for ( int i = 0; i < size; i++ )
            digestAlgorithmIds.add( signedDataBuilder.digestAlgorithmIds.get( i ) );

        certificates.addAll( signedDataBuilder.certificates );

        size = signedDataBuilder.certificateEntries.size();
        for ( int i = 0; i < size; i++ )
            certificateEntries.add( signedDataBuilder.certificateEntries.get( i ) );

        crls.addAll( signedDataBuilder.crls );

        size = signedDataBuilder.crlEntries.size();
        for ( int i = 0; i < size; i++ )
            crlEntries.add( signedDataBuilder.crlEntries.get( i ) );

        ocspResponseAsn1.addAll( signedDataBuilder.ocspResponseAsn1 );
    }

    public DadosCMS( InputStream signature, boolean readAll ) throws ExcecaoCMS
    {
        try
        {
            // The parser needs digest calculators to hash the content as it streams past.
            final DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();

            final CMSSignedDataParser bcParser = new CMSSignedDataParser( digestCalculatorProvider, signature );

            // The streaming parser must have the content consumed before certificates, CRLs and
            // signers can be read, so copying it to a temp file comes first. A detached signature
            // yields null here and leaves contentFile null.
            if ( bcParser.getSignedContent() != null )
            {
                hasSignedContent = true;

                contentFile = new FileHandlerOutputStream( "bry-cms-" );

                InputStream in = bcParser.getSignedContent().getContentStream();
                IOUtils.copyLarge( in, contentFile );
                in.close();
            }

            // With readAll false, certificates, CRLs and OCSP responses are skipped, so the
            // certificate set stays empty and every findCertificate call below searches an empty
            // collection.
            if ( readAll )
            {
                for ( Object entry : bcParser.getCertificates().getMatches( null ) )
                {
                    if ( entry instanceof X509CertificateHolder )
                    {
                        X509CertificateHolder bcCertEntry = (X509CertificateHolder) entry;
                        // Only a certificate the set accepts as new gets its ASN.1 structure
                        // appended, so a certificate repeated in the input is encoded once.
                        if ( certificates.add( new X509Certificado( new ByteArrayInputStream( bcCertEntry.getEncoded() ) ) ) )
                            certificateEntries.add( bcCertEntry.toASN1Structure() );
                    }
                }

                for ( Object entry : bcParser.getCRLs().getMatches( null ) )
                {
                    if ( entry instanceof X509CRLHolder )
                    {
                        X509CRLHolder bcCrlEntry = (X509CRLHolder) entry;
                        if ( crls.add( new X509LCR( new ByteArrayInputStream( bcCrlEntry.getEncoded() ), "BC" ) ) )
                            crlEntries.add( bcCrlEntry.toASN1Structure() );
                    }
                }

                // OCSP responses sit in the other-revocation-info choice under the
                // id-ri-ocsp-response format. Each entry is re-encoded and passed through
                // addOcspResponse, so both OCSP lists grow together.
                Store otherRevocationInfo = bcParser.getOtherRevocationInfo( CMSObjectIdentifiers.id_ri_ocsp_response );
                Iterator<DERSequence> it = otherRevocationInfo.getMatches( null ).iterator();

                while ( it.hasNext() )
                {
                    DERSequence entry = it.next();
                    addOcspResponse( new RespostaOCSP( new ByteArrayInputStream( entry.getEncoded() ) ) );
                }

            }
            SignerInformationStore signers = bcParser.getSignerInfos();

            for ( Object obj : signers.getSigners() )
            {
                if ( obj instanceof SignerInformation )
                {
                    SignerInformation bcSignerInfo = (SignerInformation) obj;

                    // readAll is passed through to the signer. The signer and each of its
                    // counter-signatures then get their certificate from the set collected above.
                    AssinaturaCMS signerInfo = new AssinaturaCMS( bcSignerInfo, false, readAll );

                    signerInfo.certificado = signerInfo.findCertificate( certificates );

                    for ( AssinaturaCMS counterSignature : signerInfo.contraAssinaturas ) 
                    {
                        counterSignature.certificado = counterSignature.findCertificate( certificates );
                    }
                    
                    signerInfos.add( signerInfo );

                    // Each signer's digest OID is merged into the algorithm pair; for example, two
                    // SHA-256 signers and one SHA-1 signer give two identifiers.
                    String oid = bcSignerInfo.getDigestAlgOID();
                    if ( digestAlgorithms.add( AlgoritmoHash.getAlgoritmo( oid ) ) )
                    {
                        digestAlgorithmIds.add( new AlgorithmIdentifier( new ASN1ObjectIdentifier( oid ) ) );
                    }
                }
            }

        }
        catch ( Exception e )
        {
            // Any failure, from parsing to temp-file I/O, surfaces as one ExcecaoCMS with the
            // parser message key.
            throw new ExcecaoCMS( "excecao.signer.cms.parser.assinatura", e );
        }
    }

    /**
     * Parses a signature held in a file and, when content is given, pairs it with separately
     * stored content as for a detached signature. Certificates, CRLs and OCSP responses are always
     * read here, while signers are built with readAll false.
     */
    public DadosCMS( FileHandlerOutputStream signature, FileHandlerOutputStream content ) throws ExcecaoCMS
    {
        InputStream is = null;
        InputStream papers = null;
        try
        {
            final DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();

            is = signature.getInputStream();

            CMSSignedDataParser bcParser;

            // Without content, the signature must carry its own; with content, the content is
            // wrapped as a CMSTypedStream so the parser treats it as the detached data.
            if ( content == null )
            {
                bcParser = new CMSSignedDataParser( digestCalculatorProvider, is );
            }
            else
            {
                papers = content.getInputStream();
                CMSTypedStream typedStream = new CMSTypedStream( papers );
                bcParser = new CMSSignedDataParser( digestCalculatorProvider, typedStream, is );
            }

            if ( bcParser.getSignedContent() != null )
            {
                // The content is copied whether it came from inside the signature or from the
                // separate file.
                contentFile = new FileHandlerOutputStream( "bry-cms-" );
                InputStream signedContent = bcParser.getSignedContent().getContentStream();
                IOUtils.copyLarge( signedContent, contentFile );
            }

            // For example, a detached signature given with its content ends with contentFile set
            // and hasSignedContent false; the same signature given alone ends with both unset.
            if ( contentFile != null && content == null )
                hasSignedContent = true;

            for ( Object entry : bcParser.getCertificates().getMatches( null ) )
            {
                if ( entry instanceof X509CertificateHolder )
                {
                    X509CertificateHolder bcCertEntry = (X509CertificateHolder) entry;
                    if ( certificates.add( new X509Certificado( new ByteArrayInputStream( bcCertEntry.getEncoded() ) ) ) )
                        certificateEntries.add( bcCertEntry.toASN1Structure() );
                }
            }

            for ( Object entry : bcParser.getCRLs().getMatches( null ) )
            {
                if ( entry instanceof X509CRLHolder )
                {
                    X509CRLHolder bcCrlEntry = (X509CRLHolder) entry;
                    if ( crls.add( new X509LCR( new ByteArrayInputStream( bcCrlEntry.getEncoded() ), "BC" ) ) )
                        crlEntries.add( bcCrlEntry.toASN1Structure() );
                }
            }

            Store otherRevocationInfo = bcParser.getOtherRevocationInfo( CMSObjectIdentifiers.id_ri_ocsp_response );
            
            Iterator<DERSequence> it = otherRevocationInfo.getMatches(null).iterator();
            
            while( it.hasNext() )
            {
                DERSequence entry = it.next();
                addOcspResponse( new RespostaOCSP( new ByteArrayInputStream( entry.getEncoded() ) ) );
            }

            SignerInformationStore signers = bcParser.getSignerInfos();

            for ( Object obj : signers.getSigners() )
            {
                if ( obj instanceof SignerInformation )
                {
                    AssinaturaCMS signerInfo = new AssinaturaCMS( (SignerInformation) obj, false, false );

                    signerInfo.certificado = signerInfo.findCertificate( certificates );

                    for ( AssinaturaCMS counterSignature : signerInfo.contraAssinaturas ) 
                    {
                        counterSignature.certificado = counterSignature.findCertificate( certificates );
                    }
                    
                    signerInfos.add( signerInfo );

                    if ( digestAlgorithms.add( AlgoritmoHash.getAlgoritmo( signerInfo.signerInformation.getDigestAlgOID() ) ) )
                    {
                        digestAlgorithmIds.add( new AlgorithmIdentifier( new ASN1ObjectIdentifier( signerInfo.signerInformation.getDigestAlgOID() ) ) );
                    }
                }
            }

            // The signature stream is closed once every part has been read; the finally block
            // closes both streams again quietly, which also covers the error path.
            is.close();

            // Drains whatever remains of the content stream and closes it, releasing the
            // separately supplied content input too.
            if ( bcParser.getSignedContent() != null )
            {
                bcParser.getSignedContent().drain();
                bcParser.getSignedContent().getContentStream().close();
            }

            // Stored only on success, so release closes the signature file later.
            this.originalDocument = signature;
        }
        catch ( Exception e )
        {
            throw new ExcecaoCMS( "excecao.signer.cms.parser.assinatura", e );
        }
        finally
        {
            IOUtils.closeQuietly( is );
            IOUtils.closeQuietly( papers );
        }
    }

    /**
     * Parses a signature without copying its content and records digests computed elsewhere.
     * Counter-signatures also receive the hash of their parent's signature value.
     */
    public DadosCMS( FileHandlerOutputStream signature, List<byte[]> digests ) throws ExcecaoCMS
    {
        InputStream is = null;
        try
        {
            final DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();

            is = signature.getInputStream();

            CMSSignedDataParser bcParser = new CMSSignedDataParser( digestCalculatorProvider, is );

            for ( Object entry : bcParser.getCertificates().getMatches( null ) )
            {
                if ( entry instanceof X509CertificateHolder )
                {
                    X509CertificateHolder bcCertEntry = (X509CertificateHolder) entry;
                    if ( certificates.add( new X509Certificado( new ByteArrayInputStream( bcCertEntry.getEncoded() ) ) ) )
                        certificateEntries.add( bcCertEntry.toASN1Structure() );
                }
            }

            for ( Object entry : bcParser.getCRLs().getMatches( null ) )
            {
                if ( entry instanceof X509CRLHolder )
                {
                    X509CRLHolder bcCrlEntry = (X509CRLHolder) entry;
                    if ( crls.add( new X509LCR( new ByteArrayInputStream( bcCrlEntry.getEncoded() ), "BC" ) ) )
                        crlEntries.add( bcCrlEntry.toASN1Structure() );
                }
            }

            Store otherRevocationInfo = bcParser.getOtherRevocationInfo( CMSObjectIdentifiers.id_ri_ocsp_response );
            
            Iterator<DERSequence> it = otherRevocationInfo.getMatches( null ).iterator();
            
            while ( it.hasNext() )
            {
                DERSequence entry = it.next();
                addOcspResponse( new RespostaOCSP( new ByteArrayInputStream( entry.getEncoded() ) ) );
            }

            SignerInformationStore signers = bcParser.getSignerInfos();

            for ( Object obj : signers.getSigners() )
            {
                if ( obj instanceof SignerInformation )
                {
                    AssinaturaCMS signerInfo = new AssinaturaCMS( (SignerInformation) obj, false, false );
                    
                    signerInfo.certificado = signerInfo.findCertificate( certificates );
                    
                    for ( AssinaturaCMS counterSignature : signerInfo.contraAssinaturas )
                    {
                        counterSignature.certificado = counterSignature.findCertificate( certificates );
                        // Hashes the parent's raw signature bytes with the counter-signature's own
                        // algorithm; for example, a SHA-256 counter-signature gets a 32-byte hash.
                        counterSignature.parentSignatureHash = X509Util.calcularHash( counterSignature.obterAlgoritmoHash(), signerInfo.signerInformation.getSignature() );
                    }
                    
                    signerInfos.add( signerInfo );
                    
                    if ( digestAlgorithms.add( AlgoritmoHash.getAlgoritmo( signerInfo.signerInformation.getDigestAlgOID() ) ) )
                    {
                        digestAlgorithmIds.add( new AlgorithmIdentifier( new ASN1ObjectIdentifier( signerInfo.signerInformation.getDigestAlgOID() ) ) );
                    }
                }
            }

            // The algorithm comes from the length alone: 20 bytes maps to SHA-1, 32 to SHA-256 and
            // 64 to SHA-512. Any other length, for example 48 bytes, is skipped, and a later
            // digest of the same length replaces an earlier one.
            for ( byte[] digest : digests )
            {
                if ( digest.length == 20 )
                    digestValues.put( AlgoritmoHash.SHA1, digest );
                else if ( digest.length == 32 )
                    digestValues.put( AlgoritmoHash.SHA256, digest );
                else if ( digest.length == 64 )
                    digestValues.put( AlgoritmoHash.SHA512, digest );
            }

            is.close();

            this.originalDocument = signature;
        }
        catch ( Exception e )
        {
            throw new ExcecaoCMS( "excecao.signer.cms.parser.assinatura", e );
        }
        finally
        {
            IOUtils.closeQuietly( is );
        }
    }

    /**
     * Null is ignored. A new algorithm is added as an identifier built from its OID with no
     * parameters, keeping the pair in step.
     */
    public final void addDigestAlgorithm( AlgoritmoHash hashAlgorithm )
    {
        if ( hashAlgorithm == null )
            return;

        if ( digestAlgorithms.add( hashAlgorithm ) )
        {
            digestAlgorithmIds.add( new AlgorithmIdentifier( new ASN1ObjectIdentifier( hashAlgorithm.getOid() ) ) );
        }
    }

    private void setContentFile( FileHandlerOutputStream contentFile )
    {
        this.contentFile = contentFile;
    }

    /**
     * Creates a new temp file for contentFile and copies the stream into it; contentIs is left
     * open for the caller to close.
     */
    private void readContent( InputStream contentIs ) throws ExcecaoCMS
    {
        try
        {
            contentFile = new FileHandlerOutputStream( "bry-cms-" );
            IOUtils.copyLarge( contentIs, contentFile );
        }
        catch ( Exception e )
        {
            throw new ExcecaoCMS( "excecao.signer.cms.estrutura.documento", e );
        }
    }

    /**
     * Adds in list order through addCertificate, stopping at the first certificate that fails to
     * encode.
     */
    public final void addCertificates( List<X509Certificado> certs ) throws ExcecaoCMS
    {
        for ( X509Certificado cert : certs )
        {
            addCertificate( cert );
        }
    }

    /**
     * A certificate already in the set is ignored. A new one is re-encoded as a Bouncy Castle
     * certificate structure for output.
     */
    public final void addCertificate( X509Certificado cert ) throws ExcecaoCMS
    {
        if ( certificates.add( cert ) )
        {
            try
            {
                X509CertificateHolder bcCert = new X509CertificateHolder( cert.getEncoded() );
                certificateEntries.add( bcCert.toASN1Structure() );
            }
            catch ( Exception e )
            {
                throw new ExcecaoCMS( "excecao.signer.cms.certificados", e );
            }
        }
    }

    public final void addCrls( List<X509LCR> crlList ) throws ExcecaoCMS
    {
        for ( X509LCR crl : crlList )
        {
            addCrl( crl );
        }
    }

    /**
     * A CRL already in the set is ignored. A new one is re-encoded from its X509CRL form into a
     * CertificateList entry.
     */
    private void addCrl( X509LCR crl ) throws ExcecaoCMS
    {
        if ( crls.add( crl ) )
        {
            try
            {
                X509CRLHolder bcCrl = new X509CRLHolder( crl.getX509crl().getEncoded() );
                crlEntries.add( bcCrl.toASN1Structure() );
            }
            catch ( Exception e )
            {
                throw new ExcecaoCMS( "excecao.signer.cms.lcrs", e );
            }
        }
    }

    /**
     * Null is ignored. The response is decoded from its encoding into the ASN.1 form used for
     * output, and both lists are appended only after decoding succeeds. No duplicate check is
     * made, so adding the same response twice embeds it twice.
     */
    public final void addOcspResponse( RespostaOCSP ocspResp ) throws ExcecaoCMS
    {
        if ( ocspResp == null )
            return;

        try
        {
            ASN1InputStream ocspAIs;

            ocspAIs = new ASN1InputStream( ocspResp.getOcspResp().getEncoded() );

            final OCSPResponse asn1Response = OCSPResponse.getInstance( ocspAIs.readObject() );

            ocspAIs.close();

            ocspResponseAsn1.add( asn1Response );
            ocspResponses.add( ocspResp );
        }
        catch ( Exception e )
        {
            throw new ExcecaoCMS( "excecao.signer.cms.lcrs", e );
        }
    }

    /**
     * Recreates the list if the public field was set to null, then appends.
     */
    public final void addSignerInfo( AssinaturaCMS signerInfo )
    {
        if ( signerInfos == null )
            signerInfos = new ArrayList<AssinaturaCMS>();

        signerInfos.add( signerInfo );
    }

    /**
     * The DER set goes through an implicit [0] tagged object and is read back as a plain set for
     * the certificates field. An empty vector yields null, which leaves that optional field out of
     * SignedData.
     */
    public final ASN1Set buildCertificateSet() throws ExcecaoCMS
    {
        try
        {
            ASN1Set certSet = null;
            if ( certificateEntries.size() != 0 )
            {
                certSet = ASN1Set.getInstance( new DERTaggedObject( false, 0, new DERSet( certificateEntries ) ), false );
            }

            return certSet;
        }
        catch ( Exception e )
        {
            throw new ExcecaoCMS( "excecao.signer.cms.certificados", e );
        }
    }

    /**
     * Returns null when there are no CRL entries and no OCSP response to embed. The set is built
     * from an implicit [1] tag.
     */
    public final ASN1Set buildCrlSet( boolean embedOcsp ) throws ExcecaoCMS
    {
        try
        {
            ASN1Set crlSet = null;
            // For example, no CRLs and two OCSP responses with embedOcsp true give a set of two
            // tagged entries; the same with embedOcsp false gives null.
            if ( crlEntries.size() != 0 || ( embedOcsp && ocspResponseAsn1.size() != 0 ) )
            {
                ASN1EncodableVector revocationEntries = new ASN1EncodableVector();
                for ( int i = 0; i < crlEntries.size(); i++ )
                    revocationEntries.add( crlEntries.get( i ) );
                // Each OCSP response is appended to a copy of the CRL entries as an
                // other-revocation-info choice tagged [1].
                if ( embedOcsp )
                {
                    Iterator<OCSPResponse> it = ocspResponseAsn1.iterator();

                    while ( it.hasNext() )
                    {
                        OCSPResponse ocspResponse = it.next();

                        OtherRevocationInfoFormat otherRevocationInfoFormat = new OtherRevocationInfoFormat( CMSObjectIdentifiers.id_ri_ocsp_response, ocspResponse );
                        revocationEntries.add( new DERTaggedObject( false, 1, otherRevocationInfoFormat ) );
                    }
                }

                crlSet = ASN1Set.getInstance( new DERTaggedObject( false, 1, new DERSet( revocationEntries ) ), false );
            }

            return crlSet;
        }
        catch ( Exception e )
        {
            throw new ExcecaoCMS( "excecao.signer.cms.lcrs", e );
        }
    }

    private boolean hasSignedContent()
    {
        return hasSignedContent;
    }

    private FileHandlerOutputStream getContentFile()
    {
        return contentFile;
    }

    /**
     * The getters return new lists, so changing a returned list does not affect this instance.
     */
    public final List<X509Certificado> getCertificates()
    {
        return new ArrayList<X509Certificado>( certificates );
    }

    public final List<X509LCR> getCrls()
    {
        return new ArrayList<X509LCR>( crls );
    }

    public final List<RespostaOCSP> getOcspResponses()
    {
        return new ArrayList<RespostaOCSP>( ocspResponses );
    }

    private List<AlgoritmoHash> getDigestAlgorithms()
    {
        return new ArrayList<AlgoritmoHash>( digestAlgorithms );
    }

    private Map<AlgoritmoHash, byte[]> getDigestValues()
    {
        return digestValues;
    }

    private FileHandlerOutputStream getOriginalDocument()
    {
        return originalDocument;
    }

    /**
     * Produces an encapsulated signature in three steps. The SignedData is built, DER-encoded and
     * reparsed. Its signers, certificates and CRLs are handed to a streaming generator. The
     * generator then writes them around the content read from contentFile, which must be set. With
     * drain true, the content file is closed after use.
     */
    public final InputStream generateAttachedSignature( boolean drain ) throws ExcecaoCMS
    {
        InputStream is = null;
        FileHandlerOutputStream signedDataOs = null;
        CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
        // OCSP is kept out of the built structure; the responses go to the generator from
        // ocspResponseAsn1 below.
        ContentInfo signedData = new ContentInfo( PKCSObjectIdentifiers.signedData, buildSignedData( false ) );

        try
        {
            signedDataOs = new FileHandlerOutputStream( "bry-cms-" );
            
            // Reparsing the DER encoding gives Bouncy Castle signer, certificate and CRL stores in
            // the form the generator accepts.
            CMSSignedData signedDataParser = new CMSSignedData( signedData.getEncoded( ASN1Encoding.DER ) );
            generator.addSigners( signedDataParser.getSignerInfos() );
            generator.addCertificates( signedDataParser.getCertificates() );

            Store certificateStore = signedDataParser.getCRLs();
            if ( certificateStore != null )
            {
                Collection<?> collection = certificateStore.getMatches( null );

                Collection<X509CRLHolder> crlHolderList = new ArrayList<X509CRLHolder>();

                // The CRL store may yield raw CertificateList structures or holders; both become
                // holders, and any other entry is skipped.
                for ( Object entry : collection )
                {
                    if ( entry instanceof CertificateList )
                    {
                        crlHolderList.add( new X509CRLHolder( (CertificateList) entry ) );
                        continue;
                    }

                    if ( entry instanceof X509CRLHolder )
                    {
                        crlHolderList.add( (X509CRLHolder) entry );
                    }
                }

                generator.addCRLs( new JcaCRLStore( crlHolderList ) );
            }
            
            Iterator<OCSPResponse> it = ocspResponseAsn1.iterator();
            while ( it.hasNext() )
            {
                // Each OCSP response is added under the id-ri-ocsp-response format, in list order.
                generator.addOtherRevocationInfo( CMSObjectIdentifiers.id_ri_ocsp_response, it.next() );
            }

            // The true flag requests encapsulation, so everything copied into signedOuput becomes
            // the eContent.
            OutputStream signedOuput = generator.open( signedDataOs, true );

            is = contentFile.getInputStream();
            IOUtils.copyLarge( is, signedOuput );

            is.close();
            // Closing the generator stream writes the trailing certificates, CRLs and signer
            // infos, so it must come before the output is flushed and read back.
            signedOuput.close();

            signedDataOs.flush();

            if ( drain )
                contentFile.closeQuietly();

            return signedDataOs.getTempInputStream();

        }
        catch ( Exception e )
        {
            throw new ExcecaoCMS( "excecao.signer.cms.assinatura.attached", e );
        }
        finally
        {
            IOUtils.closeQuietly( is );
            IOUtils.closeQuietly( signedDataOs );
        }
    }

    /**
     * Encodes the SignedData, with OCSP responses embedded in the CRL set, as one DER ContentInfo.
     * Since contentInfo has no eContent, the result is detached and contentFile is not read.
     */
    public final InputStream generateDetachedSignature() throws ExcecaoCMS
    {
        FileHandlerOutputStream signedDataOs = null;
        ContentInfo signedData = new ContentInfo( PKCSObjectIdentifiers.signedData, buildSignedData( true ) );

        try
        {
            signedDataOs = new FileHandlerOutputStream( "bry-cms-" );

            signedDataOs.write( signedData.getEncoded( ASN1Encoding.DER ) );

            return signedDataOs.getTempInputStream();
        }
        catch ( Exception e )
        {
            throw new ExcecaoCMS( "excecao.signer.cms.assinatura.detached", e );
        }
        finally
        {
            IOUtils.closeQuietly( signedDataOs );
            if ( signedDataOs != null )
                signedDataOs.closeQuietly();
        }
    }

    private List<AssinaturaCMS> getSignerInfos()
    {
        return signerInfos;
    }

    /**
     * Certificate and CRL sets are built first. With no entries
     * they come back as null and are left out.
     */
    private ASN1Encodable buildSignedData( boolean embedOcsp ) throws ExcecaoCMS
    {
        ASN1Set certificateSet = buildCertificateSet();
        ASN1Set crlSet = buildCrlSet( embedOcsp );
        // The digest algorithm and signer sets are always present, even when empty.
        ASN1Set digestAlgorithmSet = buildDigestAlgorithmSet();
        ASN1Set signerInfoSet = buildSignerInfoSet();

        return new SignedData( digestAlgorithmSet, contentInfo, certificateSet, crlSet, signerInfoSet );
    }

    private DERSet buildDigestAlgorithmSet()
    {
        return new DERSet( digestAlgorithmIds );
    }

    private ASN1Set buildSignerInfoSet()
    {
        ASN1EncodableVector signerInfoSet = new ASN1EncodableVector();

        Iterator<AssinaturaCMS> it = signerInfos.iterator();

        while ( it.hasNext() )
        {
            AssinaturaCMS signerInfo = it.next();
            // Each signer converts itself to an ASN.1 SignerInfo. DERSet orders elements by their
            // encoding, so the output order can differ from the list order.
            signerInfoSet.add( signerInfo.toSignerInfo() );
        }

        return new DERSet( signerInfoSet );
    }

    /**
     * Merges another signature's content, certificates, CRLs and signers into this instance,
     * reading no other revocation info. Content present in the new signature replaces contentFile
     * after the previous file is closed.
     */
    public final void loadSignature( InputStream is ) throws ExcecaoCMS
    {
        try
        {
            DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();

            CMSSignedDataParser bcParser = new CMSSignedDataParser( digestCalculatorProvider, is );

            if ( bcParser.getSignedContent() != null )
            {
                if ( contentFile != null )
                    contentFile.closeQuietly();
                contentFile = new FileHandlerOutputStream( "bry-cms-" );

                InputStream papers = bcParser.getSignedContent().getContentStream();
                IOUtils.copyLarge( papers, contentFile );
                papers.close();
            }

            for ( Object entry : bcParser.getCertificates().getMatches( null ) )
            {
                if ( entry instanceof X509CertificateHolder )
                {
                    X509CertificateHolder bcCertEntry = (X509CertificateHolder) entry;
                    if ( certificates.add( new X509Certificado( new ByteArrayInputStream( bcCertEntry.getEncoded() ) ) ) )
                        certificateEntries.add( bcCertEntry.toASN1Structure() );
                }
            }

            for ( Object entry : bcParser.getCRLs().getMatches( null ) )
            {
                if ( entry instanceof X509CRLHolder )
                {
                    X509CRLHolder bcCrlEntry = (X509CRLHolder) entry;
                    if ( crls.add( new X509LCR( new ByteArrayInputStream( bcCrlEntry.getEncoded() ), "BC" ) ) )
                        crlEntries.add( bcCrlEntry.toASN1Structure() );
                }
            }

            SignerInformationStore signers = bcParser.getSignerInfos();

            for ( Object obj : signers.getSigners() )
            {
                if ( obj instanceof SignerInformation )
                {
                    SignerInformation bcSignerInfo = (SignerInformation) obj;

                    // Signers here are built from the raw SignerInfo structure, with no
                    // certificate lookup.
                    final AssinaturaCMS signerInfo = new AssinaturaCMS( bcSignerInfo.toASN1Structure() );
                    signerInfos.add( signerInfo );

                    if ( digestAlgorithms.add( AlgoritmoHash.getAlgoritmo( bcSignerInfo.getDigestAlgOID() ) ) )
                    {
                        digestAlgorithmIds.add( new AlgorithmIdentifier( new ASN1ObjectIdentifier( bcSignerInfo.getDigestAlgOID() ) ) );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            throw new ExcecaoCMS( "excecao.signer.cms.adicionar.assinatura", e );
        }
    }

    /**
     * Closes the original signature and content files and clears digestAlgorithms.
     * digestAlgorithmIds and the other collections keep their entries.
     */
    public final void release()
    {
        if ( originalDocument != null )
            originalDocument.closeQuietly();
        
        digestAlgorithms.clear();
        
        if ( contentFile != null )
            contentFile.closeQuietly();
    }
}

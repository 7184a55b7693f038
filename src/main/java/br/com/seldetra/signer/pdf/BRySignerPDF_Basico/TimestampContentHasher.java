/*
 * Computes the digest that an archive timestamp (v2) of a CMS signature should cover and returns
 * it through calcularHashCarimbo. getOidCarimbo and getCarimbos name the attribute whose
 * timestamps are listed. computeContentHash re-parses the signed file from context.sourceFile and
 * feeds the SignedData parts into the digest, and updateWithContent adds the detached content from
 * context.contentFile. It relies on the context and dados state set up by the base class.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.x509.carimbo.Carimbo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Checks timestamps stored under attribute archiveTimestampV2 by recomputing a hash over the signature file.
 * The SignedData fields are fed one by one, each in the encoding it has in the file.
 */
public final class TimestampContentHasher extends TimestampVerifier {

	public TimestampContentHasher(StatusAssinaturaAbstract statusAssinatura, ContainerCMS container, AssinaturaCMS signature,
			PoliticaAssinatura signaturePolicy, GerenciadorDeCadeiaELCR chainAndCRLHandler, ContextoVerificacao contexto) {
		super(statusAssinatura, container, signature, signaturePolicy, chainAndCRLHandler, contexto);
	}

	@Override
	protected final String getOidCarimbo() {
		// Uses the same OID as getCarimbos and the attribute filter in computeContentHash, so the
		// stamps listed are the ones handled while hashing.
		return SignatureOids.archiveTimestampV2.getId();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected final List<Object> getCarimbos() {
		return dados.getTimeStampsByOid(SignatureOids.archiveTimestampV2);
	}
	
	@Override
	protected final byte[] calcularHashCarimbo(StatusCarimbo stampStatus) {
		// Without a parsed timestamp no digest is computed and null is returned.
		if(stampStatus.getCarimbo() != null){
			return computeContentHash(stampStatus);
		}
		return null;	
	}
	
	private byte[] computeContentHash(StatusCarimbo stampStatus){ 
		InputStream contentInputStream = null;
		try{
			// getting the hash algorithm
			final MessageDigest md = MessageDigest.getInstance(stampStatus.getCarimbo().getTSTInfo().getAlgoritmoHash().toString(), "BC");
			
			// getting the CMS structure
			contentInputStream = context.sourceFile.getInputStream();
			// A fresh stream is opened on each call and the whole signature file is parsed again.
			final CMSSignedData signedData = new CMSSignedData(contentInputStream);
			final ContentInfo contentInfo = signedData.toASN1Structure();
			final ASN1Sequence contentSequence = (ASN1Sequence) contentInfo.getContent();
			final SignedData signedDataStructure = SignedData.getInstance(contentSequence);
			
			// EncapsulatedContentInfo
			if(contentSequence.getObjectAt(2) instanceof BERSequence){
				final ContentInfo encapsulatedContentInfo = signedDataStructure.getEncapContentInfo();
				md.update(encapsulatedContentInfo.getEncoded());
			}else{
				final ContentInfo encapsulatedContentInfo = signedDataStructure.getEncapContentInfo();
				md.update(encapsulatedContentInfo.getEncoded(ASN1Encoding.DER));
				if(!context.hasSignedContent){
					updateWithContent(md);
				}
			}
			
			// Certificates
			final ASN1Set certificates = signedDataStructure.getCertificates();
			if(certificates != null){
				// Whether the tagged certificate set is rebuilt as BER or DER, under implicit tag
				// 0, follows the type of the stored object at index 3.
				if(contentSequence.getObjectAt(3) instanceof BERTaggedObject){
					final BERTaggedObject certificatesTaggedObject = new BERTaggedObject(false, 0, certificates);
					md.update(certificatesTaggedObject.getEncoded());
				}else{
					final DERTaggedObject certificatesTaggedObject = new DERTaggedObject(false, 0, certificates);
					md.update(certificatesTaggedObject.getEncoded(ASN1Encoding.DER));
				}
			}
			
			//CRLs 
			final ASN1Set crlsSet = signedDataStructure.getCRLs();
			if(crlsSet != null){
				// The CRL set is handled the same way under implicit tag 1, following the stored
				// object at index 4.
				if(contentSequence.getObjectAt(4) instanceof BERTaggedObject){					
					final BERTaggedObject crlsTaggedObject = new BERTaggedObject(false, 1, crlsSet);
					md.update(crlsTaggedObject.getEncoded());
				}else{
					final DERTaggedObject crlsTaggedObject = new DERTaggedObject(false, 1, crlsSet);
					md.update(crlsTaggedObject.getEncoded(ASN1Encoding.DER));
				}
            }
			
			// SignerInfo
			final SignerInfo signerInfo = dados.signerInformation.toASN1Structure();
			// The SignerInfo fields go in one by one: version, signer id, digest algorithm, signed
			// attributes under implicit tag 0, signature algorithm and signature value. The
			// unsigned set is never fed whole.
			md.update(signerInfo.getVersion().getEncoded());
			md.update(signerInfo.getSID().getEncoded());
			md.update(signerInfo.getDigestAlgorithm().getEncoded());
			
			// authenticated attributes
			final DERTaggedObject authenticatedAttributes = new DERTaggedObject(false, 0, signerInfo.getAuthenticatedAttributes());
			md.update(authenticatedAttributes.getEncoded());
			
			md.update(signerInfo.getDigestEncryptionAlgorithm().getEncoded());
			md.update(signerInfo.getEncryptedDigest().getEncoded());	
			
			// unauthenticated attributes
			final ASN1Set unauthenticatedAttributes = signerInfo.getUnauthenticatedAttributes();
			// Becomes true at the archive timestamp whose TSTInfo hash equals the one under check,
			// and any archive timestamps after it are then left out. With stamps A, B and C,
			// checking B hashes A but not B or C.
			boolean currentReached = false;
			// Unsigned attributes other than archiveTimestampV2 are hashed whole, in their stored order.
			for(int i=0 ; i < unauthenticatedAttributes.size() ; i++){
				final Attribute attribute = Attribute.getInstance(unauthenticatedAttributes.getObjectAt(i));
				if(attribute.getAttrType().equals(SignatureOids.archiveTimestampV2)){
					// setting the variables related to the current timestamp
					final ASN1Encodable valueEncodable = attribute.getAttrValues().getObjectAt(0);
					byte[] timestampEncodedValue = null;
					
					if(valueEncodable instanceof ASN1Sequence || valueEncodable instanceof ContentInfo){
						timestampEncodedValue = valueEncodable.toASN1Primitive().getEncoded(ASN1Encoding.DER);
					}
					
					final Carimbo currentTimestamp = new Carimbo(new ByteArrayInputStream(timestampEncodedValue));
					
					// the attribute is hashed when it comes before the timestamp under check
					final Carimbo resultTimestamp = stampStatus.getCarimbo();
							
					// Timestamps are matched by the bytes of getTSTInfo().getHash().
					if(Arrays.equals(currentTimestamp.getTSTInfo().getHash(), resultTimestamp.getTSTInfo().getHash())){
						currentReached = true;
					}else if(!currentReached){
						md.update(attribute.getEncoded(ASN1Encoding.DER));
					}
				}else{
					md.update(attribute.getEncoded(ASN1Encoding.DER));
				}
			}
			// The stream is closed before digesting, and the finally block closes it again,
			// ignoring any IOException.
			contentInputStream.close();
			return md.digest();
		}catch(Exception ex){
			// Any failure is recorded on the stamp status as INVALIDO_NAO_INTEGRO, and the method
			// returns null.
			adicionarMensagem("erro.carimbo.calcular.hash.conteudo", stampStatus, ex, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		}finally{
			if(contentInputStream != null){
				try{
					contentInputStream.close();
				}catch(IOException e){
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads the content in chunks of at most 0x2000 (8192) bytes until the end of the stream.
	 */
	private void updateWithContent(MessageDigest md) throws IOException {
		// setting the stream used to read the content
		final InputStream is = context.contentFile.getInputStream();
		
		byte[] bytes = new byte[0x2000];
		int bytesRead;
		
		// reading the content: until the end of the stream, feeding only the bytes read
		while((bytesRead = is.read(bytes, 0, bytes.length)) != -1){
			md.update(bytes, 0, bytesRead);
		}
		
		is.close();
	}
}

/*
 * Builds an archive time-stamp v2 attribute. It hashes, in a fixed order, the signed content, the
 * certificate and CRL sets, each header field of the previous signer info, and its unsigned
 * attributes. gerarAtributo delegates to the GeracaoCarimbo superclass only for complete,
 * non-countersignature operations, and gerarConteudo supplies the digest that the superclass
 * stamps. Attached content is hashed as a chunked encoding rebuilt piece by piece. Detached
 * content is hashed as a fixed data ContentInfo followed by the raw document bytes.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoCarimbo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.io.IOUtils;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.util.encoders.Hex;

public class DocumentDigestStamp extends GeracaoCarimbo {

	/**
	 * Fixed bytes hashed once ahead of the attached content, before the first chunk header.
	 */
	private final byte[] prefixBytes = Hex.decode("308006092A864886F70D010701A0802480");
	/**
	 * Header hashed before every full 1000-byte chunk of attached content.
	 */
	private final byte[] chunkHeader = Hex.decode("048203E8");
	/**
	 * DER encoding of a ContentInfo holding only the data type OID, built once per instance and
	 * hashed before detached content.
	 */
	private final byte[] dataContentInfo;
	/**
	 * Hashed after the last attached chunk, so the attached digest covers the prefix, then the
	 * chunks, then this trailer, in that order.
	 */
	private final byte[] zeroPadding = {0,0,0,0,0,0};
	/**
	 *  Construtor dos atributos Adras
	 * @param context
	 * @param signerContext
	 * @param structure
	 * @param assinatura
	 */
	public DocumentDigestStamp(ContextoAssinaturaCMS context, ContextoAssinador signerContext, CmsSignatureBuilder structure, SignerInfoWrapper assinatura)
    {
        super(context, signerContext, structure, assinatura, 0);
        // Sets the type of the generated attribute to the archive time-stamp v2 OID.
        oid = CadesOids.archiveTimeStampV2Oid;
        this.dataContentInfo = new ContentInfo(new DERSequence(CMSObjectIdentifiers.data)).getDEREncoded();
    }

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS
	{
		// Returns null, meaning no attribute, when complete-signature generation is off, the
		// operation is a countersignature, or the wrapped signer info is itself a counter
		// signature.
		if(contextoCMS.isGerarAssinaturaCompleta() && contextoCMS.getTipoOperacao() != TipoOperacao.Contra_Assinatura && assinatura.counterSignature == false)
			return  super.gerarAtributo();
		else 
			return null;
	}
	
	/**
	 *  Calcula o resumo do conteúdo, dos certificados, das LCRs e dos campos da assinatura anterior.
	 * 
	 * @throws ExcecaoCMS
	 */
	@SuppressWarnings("unused")
	@Override
	protected final byte[] gerarConteudo() throws ExcecaoCMS
	{
		MessageDigest digest = null;
		try
		{			
			// The hash algorithm name comes from the CMS context and is requested from the "BC"
			// provider.
			digest = MessageDigest.getInstance(contextoCMS.getAlgoritmoHashString(), "BC");

			int bytesRead;
			if(contextoCMS.isAttached()){
				digest.update(prefixBytes);
				InputStream estream;
				// Content comes from estrutura.b when it is set, otherwise from the original
				// document at posicao.
				if(estrutura.b != null) {
					estream = estrutura.b.getInputStream();
				}
				else{
					estream = contextoCMS.getDocumentoOriginal(posicao).getInputStream();
				}
				if (estream == null) {
					throw new ExcecaoCMS("excecao.signer.cades.finalizar.documento.ausente.adra");
				}
				// available() gives the starting size, and each buffer holds min(1000, remaining).
				// Example: 2500 bytes are read as chunks of 1000, then 1000, then a 500-byte tail.
				int remainingSize = estream.available();
				int maxBufferSize = 1000;
				byte[] buffer = new byte[maxBufferSize < remainingSize ? maxBufferSize : remainingSize];	
				// Only full 1000-byte buffers loop. A short read drives remainingSize to 0 through
				// remainingBytes, which leaves an empty buffer and skips the tail.
				while (buffer.length == 1000) {
					digest.update(chunkHeader);
					bytesRead = IOUtils.read(estream, buffer);
					digest.update(buffer);
					
					remainingSize = remainingBytes(remainingSize, maxBufferSize, bytesRead);
					
					buffer = new byte[maxBufferSize < remainingSize ? maxBufferSize : remainingSize];;
				}
				
				// The tail header is a hex string built from its length: 10 gives "040a", 100
				// gives "0464", 200 gives "0481c8" and 500 gives "048201f4". Tails are always
				// under 1000 bytes, so the last branch always gets three hex digits.
				if (buffer.length > 0) {
					if (buffer.length <= 15) {
						digest.update(Hex.decode("040" + Integer.toHexString(buffer.length)));	
					} else if (buffer.length <= 127) {
						digest.update(Hex.decode("04" + Integer.toHexString(buffer.length)));	
					} else if (buffer.length <= 255) {
						digest.update(Hex.decode("0481" + Integer.toHexString(buffer.length)));				
					} else {
						digest.update(Hex.decode("04820" + Integer.toHexString(buffer.length)));				
					}
					
					// The whole tail buffer is hashed, whatever count IOUtils.read returns.
					bytesRead = IOUtils.read(estream, buffer);
					digest.update(buffer);
					
				}
				estream.close();
				digest.update(zeroPadding);
			}else{
				// compute hash for content
				digest.update(dataContentInfo);
				// The detached document bytes follow dataContentInfo directly, with no chunk
				// headers.
				digestDocumentStream(digest);
			}
			
			// compute hash for explicit certificates
			ASN1Set certificates;
			// Certificates are hashed as an implicit [0] tagged object, BER-encoded when the
			// content is attached and DER-encoded otherwise; the choice changes the hashed bytes.
			if((certificates = estrutura.a()) != null){
				if(contextoCMS.isAttached()) {
					digest.update(new BERTaggedObject(false, 0, certificates).getEncoded());
				}
				else {
					digest.update(new DERTaggedObject(false, 0, certificates).getDEREncoded());
				}
			}
			
			// compute hash for explicit CRLs
			ASN1Set crls;
			// Same as for the certificates, but with tag [1].
			if((crls = estrutura.a(false)) != null)
			{
				if(contextoCMS.isAttached()) {
					digest.update(new BERTaggedObject(false, 1, crls).getEncoded());
				}
				else {
					digest.update(new DERTaggedObject(false, 1, crls).getDEREncoded());
				}
			}
			
			// compute hash for previous SignerInformation headers
			// version
			digest.update(assinatura.version);
			// sid
			digest.update(assinatura.sid.getEncoded());
			// digestAlgorithm
			digest.update(assinatura.digestAlgorithm.getEncoded());	
			// authenticatedAttributes
			digest.update(new DERTaggedObject(false, 0, assinatura.authenticatedAttributes).getEncoded());
			// digestEncryptionAlgorithm
			digest.update(assinatura.digestEncryptionAlgorithm.getEncoded());			
			// encryptedDigest
			digest.update(assinatura.encryptedDigest.getEncoded());
			// compute hash for unsigned attributes
			int sizeU =assinatura.unsignedAttributes.size();
			DERSet unsignedAttributes  = new DERSet(assinatura.unsignedAttributes);
			for(int i = 0 ; i < sizeU ; i++){
				ASN1Encodable dig = unsignedAttributes.getObjectAt(i);
				ASN1Primitive derObject = dig.toASN1Primitive();
				// Each unsigned attribute is hashed separately in DER form, without the set's own
				// header.
				digest.update(derObject.getDEREncoded());
			}
			return digest.digest();
		}
		catch (Exception e)
		{
        	// Any failure, including an unknown algorithm or provider or an I/O error, is rethrown
        	// as ExcecaoCMS with the ADRA stamp message key.
        	throw new ExcecaoCMS("excecao.signer.cades.finalizar.carimbo.adra", e);
		}
	}
	
	/**
	 * Uses estrutura.b when set, otherwise the original document at posicao, and throws ExcecaoCMS
	 * if that document is null. Reads in 8192-byte blocks and hashes only the bytes actually read,
	 * until end of stream.
	 */
	private void digestDocumentStream(MessageDigest digest) throws IOException, ExcecaoCMS {
		InputStream estream;
		if(estrutura.b != null) {
			estream = estrutura.b.getInputStream();
		}
		else{
			FileHandlerOutputStream dados = contextoCMS.getDocumentoOriginal(posicao);
			if(dados == null) {
				throw new ExcecaoCMS("excecao.signer.cades.finalizar.documento.ausente.adra");	
			}
			estream = dados.getInputStream();
		}
		
		byte[] buffer = new byte[8192];
		int bytesRead;
		while ((bytesRead = estream.read(buffer, 0, buffer.length)) != -1) {
			digest.update(buffer, 0, bytesRead);
		}
		
		estream.close();
	}
	
	/**
	 * Hashes a document with the same 1000-byte chunk headers and length-prefixed tail as the
	 * attached branch of gerarConteudo, but without prefixBytes or zeroPadding.
	 */
	private void digestDocumentChunked(MessageDigest digest) throws IOException, ExcecaoCMS {
		InputStream estream;
		if(estrutura.b != null) {
			estream = estrutura.b.getInputStream();
		}
		else{
			estream = contextoCMS.getDocumentoOriginal(posicao).getInputStream();
		}
		if (estream == null) {
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.documento.ausente.adra");
		}
		int remainingSize = estream.available();
		int maxBufferSize = 1000;
		byte[] buffer = new byte[maxBufferSize < remainingSize ? maxBufferSize : remainingSize];	
		while (buffer.length == 1000) {
			digest.update(chunkHeader);
			int bytesRead = IOUtils.read(estream, buffer);
			digest.update(buffer);
			
			remainingSize = remainingBytes(remainingSize, maxBufferSize, bytesRead);
			
			buffer = new byte[maxBufferSize < remainingSize ? maxBufferSize : remainingSize];;
		}
		if (buffer.length > 0) {
			if (buffer.length <= 15) {
				digest.update(Hex.decode("040" + Integer.toHexString(buffer.length)));	
			} else if (buffer.length <= 127) {
				digest.update(Hex.decode("04" + Integer.toHexString(buffer.length)));	
			} else if (buffer.length <= 255) {
				digest.update(Hex.decode("0481" + Integer.toHexString(buffer.length)));				
			} else {
				digest.update(Hex.decode("04820" + Integer.toHexString(buffer.length)));				
			}
			
			IOUtils.read(estream, buffer);
			digest.update(buffer);
		}
		estream.close();
	}
	
	/**
	 * Example: with 2500 remaining, a full read of 1000 leaves 1500. A read of 700 into a
	 * 1000-byte buffer returns 0, treating the short read as end of stream.
	 */
	private static int remainingBytes(int remainingSize, int bufferSize, int bytesRead) {
		if (bytesRead < bufferSize) {
			return 0;
		} else {
			return remainingSize - bytesRead;
		}
	}

}

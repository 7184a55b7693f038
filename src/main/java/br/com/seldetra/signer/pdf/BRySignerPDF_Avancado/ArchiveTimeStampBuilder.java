/*
 * Builds the archive time-stamp attribute for one signer. createAttribute first checks that a
 * complete signature is being generated, that the operation is not a counter-signature and that
 * the helper does not skip stamping. It then asks computeDigestBytes for the hash to stamp. That
 * hash covers the id-data OID, the content hash, the signer's own fields and the DER of a
 * hash-index value that buildAttributeValue also stores in timestampAttribute.
 * replaceUnsignedAttributes later attaches that stored attribute to the returned token, so
 * computeDigestBytes must run before it.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.util.X509Util;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class ArchiveTimeStampBuilder extends TimestampAttributeGenerator {

	/**
	 * Hash-index attribute built inside computeDigestBytes and later set as the only unsigned
	 * attribute of the time-stamp token; it stays null until buildAttributeValue runs.
	 */
	private Attribute timestampAttribute;

	public ArchiveTimeStampBuilder(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		super(context, signer, holder, helper, index);
		// Fixes the attribute type used by createAttribute; the superclass receives the context,
		// signer, holder and helper that the other methods read.
		this.attributeId = AttributeOids.ARCHIVE_TIMESTAMP_V3;
		
	}
	
	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {

		// Only a complete signature outside a counter-signature gets an archive stamp; every other
		// combination returns null and no attribute is added.
		if ( !( context.isGerarAssinaturaCompleta() == true  && 
				context.getTipoOperacao() != TipoOperacao.Contra_Assinatura ) )
		return null;
		
		// helper.skipTimestamp lets the caller suppress the stamp even when the first check
		// passes.
		if ( helper.skipTimestamp  == true  ) 
			
		return null;
		
		// Must come before replaceUnsignedAttributes, because this call is what fills
		// timestampAttribute.
		byte[]  hashBuffer  = this.computeDigestBytes();

		try 	{
			
			// The signer asks for a time-stamp over hashBuffer and gets back a CMS SignedData
			// token.
			CMSSignedData carimbo = signer.gerarCarimbo(context, hashBuffer);
			
			// O carimbo recebe o índice de hashes como atributo não assinado
			Attribute archiveTimeStamp 
			      = new Attribute(   this.attributeId, 
			    		           new DERSet(								 
			    		        		   replaceUnsignedAttributes(carimbo).toASN1Structure() ));		
					
			return archiveTimeStamp; 
			
			}
		
		catch ( Exception e) {

		// Failures from stamping or from rewriting the token are wrapped in ExcecaoCMS with this
		// key, keeping the cause.
		throw new ExcecaoCMS("excecao.signer.cades.carimbo", e);
			
			}

		} 
	
	@Override 
	public final byte[] computeDigestBytes() throws ExcecaoCMS {

		byte[] archiveTimeStampDigest = null;
		
		try {
			
			// The algorithm name comes from the context and the "BC" provider is requested by
			// name, so Bouncy Castle must be registered.
			MessageDigest digest = MessageDigest.getInstance(context.getAlgoritmoHashString(), "BC");
			
			// The id-data OID goes in first; the order of every update below is fixed, because a
			// verifier rebuilding this hash must feed the same bytes in the same order.
			digest.update(PKCSObjectIdentifiers.data.getEncoded("DER"));
			
			// Hash do conteúdo: informado, do SignedData ou do documento original
			if ( context.getHash(index) != null )
				
			digest.update(context.getHash(index));
			
			else {
				
				// With no precomputed hash, content comes from the holder's attached file first,
				// otherwise from the original document for this index; with neither, the method
				// fails.
				InputStream contentStream;
				
				if ( holder.contentFile != null )
					
				contentStream = holder.contentFile.getInputStream();
				
				else {
					
					FileHandlerOutputStream documentoOriginal = context.getDocumentoOriginal(index);
					
					if ( documentoOriginal == null )
						
					throw new ExcecaoCMS("excecao.signer.cades.finalizar.documento.ausente.adra");
					
					contentStream = documentoOriginal.getInputStream();
					
					}
				
				// The content hash, not the raw content, feeds the outer digest; the finally block
				// closes the stream even when hashing fails.
				try {
					digest.update(X509Util.calcularHash(context.getAlgoritmoHash(), contentStream));
				}
				finally {
					contentStream.close();
				}
				
				}
			
			// Campos da assinatura
			digest.update(helper.versao);
			// sid, digest algorithm and signed attributes are DER encoded; the signed attributes
			// are wrapped as implicit [0] so they hash as they sit inside SignerInfo.
			digest.update(helper.sid.getEncoded("DER"));
			digest.update(helper.digestAlgorithm.getEncoded("DER"));
			digest.update(new DERTaggedObject(false, 0, helper.atributosAssinados).getEncoded("DER"));
			// These two use the default getEncoded instead of asking for "DER".
			digest.update(helper.digestEncryptionAlgorithm.getEncoded());
			digest.update(helper.valorAssinatura.getEncoded());
			
			// Appends the hash-index value last and, as a side effect, stores the attribute later
			// attached to the token.
			digest.update(buildAttributeValue());
			
			archiveTimeStampDigest = digest.digest();
		}
		catch (Exception e) {
			// Every failure here, including the missing-document case, surfaces with this key.
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.carimbo.adra", e);
		}
		return archiveTimeStampDigest;
	}
	
	// Monta o atributo de índice de hashes e devolve o valor codificado em DER
	private byte[] buildAttributeValue() throws Exception {
		
		// Sequence order is digest algorithm, certificate hashes, CRL hashes, unsigned-attribute
		// hashes.
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(helper.digestAlgorithm);
		vector.add(hashCertificates());
		vector.add(hashCrls());
		vector.add(hashUnsignedAttributes());
		
		DERSequence sequence = new DERSequence(vector);
		
		timestampAttribute = new Attribute(AttributeOids.ATS_HASH_INDEX, new DERSet(sequence));
		
		// Only the DER of the single attribute value enters the digest, not the attribute type
		// OID.
		return timestampAttribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded("DER");
	}
	
	private ASN1Sequence hashCertificates() throws Exception {
		
		ASN1EncodableVector vector = new ASN1EncodableVector();
		// Each certificate is hashed over its own DER encoding with the context algorithm; an
		// empty set gives an empty sequence.
		ASN1Set set = holder.buildCertificateSet();
		
		for (int i = 0; i < set.size(); i++) {
			ASN1Encodable item = set.getObjectAt(i);
			byte[] hash = X509Util.calcularHash(context.getAlgoritmoHash(), item.toASN1Primitive().getEncoded("DER"));
			vector.add(new DEROctetString(hash));
		}
		
		return new DERSequence(vector);
	}
	
	private ASN1Sequence hashCrls() throws Exception {
		
		ASN1EncodableVector vector = new ASN1EncodableVector();
		// Same per-item hashing as hashCertificates, applied to the CRL set the holder builds with
		// a false flag.
		ASN1Set set = holder.buildCrlSet(false);
		
		for (int i = 0; i < set.size(); i++) {
			ASN1Encodable item = set.getObjectAt(i);
			byte[] hash = X509Util.calcularHash(context.getAlgoritmoHash(), item.toASN1Primitive().getEncoded("DER"));
			vector.add(new DEROctetString(hash));
		}
		
		return new DERSequence(vector);
	}
	
	// Hash do tipo e do primeiro valor de cada atributo não assinado
	private ASN1Sequence hashUnsignedAttributes() throws Exception {
		
		// One MessageDigest is reused; digest() resets it after each attribute, so every entry
		// covers only that attribute's type and first value, and later values are not hashed.
		MessageDigest digest = MessageDigest.getInstance(context.getAlgoritmoHashString(), "BC");
		ASN1EncodableVector vector = new ASN1EncodableVector();
		ASN1EncodableVector unsignedAttributes = helper.atributosNaoAssinados;
		
		for (int i = 0; i < unsignedAttributes.size(); i++) {
			// Each element of atributosNaoAssinados must be an Attribute, or the cast throws
			// ClassCastException.
			Attribute attribute = (Attribute) unsignedAttributes.get(i);
			digest.update(attribute.getAttrType().getEncoded("DER"));
			digest.update(attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded("DER"));
			vector.add(new DEROctetString(digest.digest()));
		}
		
		return new DERSequence(vector);
	}
	
	private CMSSignedData replaceUnsignedAttributes(CMSSignedData carimbo) {
		
		// Takes the first signer of the token; a token with no signer throws
		// NoSuchElementException.
		SignerInformation signerInformation = (SignerInformation) carimbo.getSignerInfos().getSigners().iterator().next();
		
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(timestampAttribute);
		
		// The token's whole unsigned table is replaced by just the hash-index attribute, dropping
		// any unsigned attributes it came with.
		SignerInformation replaced = SignerInformation.replaceUnsignedAttributes(signerInformation,
				new AttributeTable(vector));
		
		// Rebuilds the SignedData with a store holding only the rewritten signer.
		return CMSSignedData.replaceSigners(carimbo, new SignerInformationStore(Collections.singleton(replaced)));
	}

}

/*
 * Static utilities that load CMS SignedData into DadosCMS and then rebuild or inspect it. They can
 * split a multi-signer structure into one structure per signer, merge such structures back, and
 * extract, remove or replace the signed content. They also match policy profiles, count signatures
 * and test whether a stream parses as CMS. Methods that rewrite the structure pass true to the
 * DadosCMS constructor, and those that only inspect pass false.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class DocumentReader {

	/**
	 * Copies the resource into a temporary file handler with the "bry-cms-" prefix; any failure is
	 * wrapped as ExcecaoCMS.
	 */
	public static FileHandlerOutputStream createTempStream(InputStream resource) throws ExcecaoCMS {
		
		try {
			return UteisIO.getFileHandlerOutputStream("bry-cms-", resource);
			}
		
		catch( Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.criacao.fileHandler",e);
			}
	
		}

	/**
	 * Produces one SignedData stream per top-level signer. Each copy carries all certificates and
	 * CRLs, the digest algorithms of that signer and its counter-signers, and the shared content
	 * file.
	 */
	private static List<InputStream> splitDocuments(InputStream linkedAttachment) throws ExcecaoCMS {
		
		List<InputStream> detachments = new ArrayList<InputStream>();
			
		DadosCMS holder;

		holder  = new DadosCMS(linkedAttachment, true);
	
		for( AssinaturaCMS signer : holder.signerInfos ) {
			
			DadosCMS slave;
			
			slave 	= new DadosCMS();
			
			slave.addDigestAlgorithm(signer.obterAlgoritmoHash());
			
			for (AssinaturaCMS cosigner : signer.contraAssinaturas)
				
			slave .addDigestAlgorithm(cosigner.obterAlgoritmoHash());
							
			slave.addCertificates(holder.getCertificates());
			slave.addCrls(holder.getCrls());
			slave.contentFile = holder.contentFile;
			slave.addSignerInfo(signer);

			// With content the copy is generated attached with a false flag; without it, detached.
			if ( slave.contentFile != null ) 
				
			detachments.add(slave.generateAttachedSignature(false));

			else 
				
	        detachments.add(slave.generateDetachedSignature());

				}
					
		// The source is released only after every copy has been generated.
		holder.release();
		
		return detachments;

		}
	
	/**
	 * Inverse of splitDocuments: gathers certificates, CRLs, digest algorithms and signer infos
	 * from each input into one DadosCMS.
	 */
	private static InputStream mergeDocuments(List<InputStream> detachments) throws ExcecaoCMS {
		
		DadosCMS slave 	= new DadosCMS();
		
		for (InputStream detachment : detachments ) { 
			
			DadosCMS holder = new DadosCMS(detachment, true);

			slave.addCertificates(holder.getCertificates());
			slave.addCrls(holder.getCrls());
	
			List<AlgoritmoHash> algoritmos = new ArrayList<AlgoritmoHash>(holder.digestAlgorithms);
			
			for ( AlgoritmoHash algoritmo : algoritmos )
            
			slave.addDigestAlgorithm(algoritmo);
				
			// Copia o conteúdo do primeiro documento que o possuir
			
			if ( slave.contentFile == null && holder.contentFile !=  null )  {				
				
				// Only the first input with content supplies it; content from later inputs is
				// ignored, not compared.
				InputStream fileStream = holder.contentFile.getInputStream();
		
				try {

					slave.contentFile = new FileHandlerOutputStream( "bry-cms-" );
					
					IOUtils.copyLarge(fileStream, slave.contentFile);
					
					}

				catch( Exception e ) {

					// On a copy failure the stream is closed and both structures are released
					// before rethrowing.
					IOUtils.closeQuietly(fileStream);
					slave.release();
					holder.release();
					throw new ExcecaoCMS("excecao.signer.cms.estrutura.documento", e);
				
					}
				
				
				IOUtils.closeQuietly(fileStream);
			
				}
			
			for( AssinaturaCMS signer : holder.signerInfos ) 
					
			slave.addSignerInfo(signer);	
			
			// Each input is released once its signers have been moved into the merged structure.
			holder.release();
		
			}
		
		// Regenera o SignedData unificado
		
		return slave.contentFile != null ? slave.generateAttachedSignature(true) : slave.generateDetachedSignature();
		
		}

	/**
	 * Returns a stream over the attached content after releasing the structure, or null when there
	 * is no signed content.
	 */
	private static InputStream extractDocument(InputStream linkedAttachment) throws ExcecaoCMS {
		
		DadosCMS holder;
		
		holder = new DadosCMS(linkedAttachment, false);
		
		if ( holder.hasSignedContent ) {
		    InputStream attachedStream = holder.contentFile.getInputStream();
		    holder.release();
		    return attachedStream;
		}
		
		return null;

	}
	
	/**
	 * Closes any attached content and regenerates the structure as detached.
	 */
	private static InputStream removeDocument(InputStream linkedAttachment) throws ExcecaoCMS {
		
		DadosCMS holder = new DadosCMS(linkedAttachment, true);
		
		if ( holder.contentFile != null ) 
		holder.contentFile.closeQuietly();
		
		return holder.generateDetachedSignature();

		}

	/**
	 * Swaps the content for a temporary copy of resource, regenerates it attached with a true flag
	 * and releases the holder.
	 */
	private static InputStream replaceDocument(InputStream linkedAttachment, InputStream resource) throws ExcecaoCMS {
		
		DadosCMS holder = new DadosCMS(linkedAttachment, true);
		
		if ( holder.contentFile != null ) 
		holder.contentFile.closeQuietly();
		
		holder.contentFile = createTempStream(resource);
		
		InputStream signedDocument = holder.generateAttachedSignature(true);
		
		holder.release();
		
		return signedDocument;

		}
	
	/**
	 * True when any top-level signer, or with checkCosigners one of its counter-signers, has a
	 * policy whose identifier maps to targetProfile.
	 */
	private static boolean hasProfile(InputStream linkedAttachment, Perfil targetProfile, boolean checkCosigners) throws ExcecaoCMS {
		
		DadosCMS holder			= new DadosCMS(linkedAttachment, false);
		AssinaturaCMS signerInfo;
		boolean matched		    = false;
		
		for ( AssinaturaCMS signerInfo2 : holder.signerInfos ) {
			
			// A signer's counter-signers are examined only while matched is still false; after a
			// match, later signers are still tested through |= but their counter-signers are
			// skipped.
			if  ( !( matched |= matchesProfile(signerInfo  = signerInfo2, targetProfile)) && checkCosigners ) 
				
			for ( AssinaturaCMS cosignerInfo : signerInfo.contraAssinaturas )
			
			matched |= matchesProfile(cosignerInfo, targetProfile);

			}
			
		holder.release();
		
		return matched;
		}
			
	private static boolean matchesProfile( AssinaturaCMS signerInfo, Perfil targetProfile) {
		
	    PolicyIdentifier policyId = signerInfo.getPolicyIdentifier();
	    
		// A signer without a policy identifier never matches; otherwise the policy OID maps
		// through IdentificadorPolitica to a profile.
		boolean matched 		  = policyId != null  && IdentificadorPolitica.getIdentificador(policyId.policyId).getPerfil() == targetProfile;
		
		return matched;
		}

	private static boolean hasContent(InputStream linkedAttachment) throws ExcecaoCMS {

		DadosCMS holder = new DadosCMS(linkedAttachment, false);
		
		boolean hasSignedContent = holder.hasSignedContent;
		
		holder.release();
		
		return hasSignedContent;

		}	
	
	/**
	 * Returns {top-level signers, counter-signatures listed on them}; two signers with one and two
	 * counter-signatures give {2, 3}.
	 */
	private static int[] countSignatures(InputStream linkedAttachment) throws ExcecaoCMS {
		
		int[] quantity = new int[2];
		
		DadosCMS holder = new DadosCMS(linkedAttachment, false);
		
		int signatures 			= holder.signerInfos.size(); // Qnt Assinaturas
		int counterSignatures	= 0; // Qnt Contras Assinaturas
		
		for ( AssinaturaCMS signerInfo : holder.signerInfos )  
		
		counterSignatures += signerInfo.contraAssinaturas.size();	
		quantity[0] = signatures;
		quantity[1] = counterSignatures;
		
		holder.release();
		
		return quantity;

		}	
	
	/**
	 * Returns true if the parser can be built over the stream, with no signature check; the stream
	 * is left partly read and not closed.
	 */
	private static boolean isCmsSigned( InputStream linkedAttachment ) {

		try { 
				DigestCalculatorProvider digestProvider = 
					new JcaDigestCalculatorProviderBuilder()
							.build();
				
				CMSSignedDataParser parser 
					= new CMSSignedDataParser(digestProvider, linkedAttachment);
					
				return true;
				}
	
		catch( Exception e ) { 
			
			return false;
			
			}

		}

}

/*
 * Caches the raw bytes of each LPA signature stream in the DSS, keyed by object number. verificar
 * finds the signature referenced by the given dictionary. If the lpa field has been assigned, it
 * checks that signature as a detached signature over the LPA's bytes. The verifier used skips
 * chain validation, so the result depends only on the signature itself. The outcome is reported
 * through ok, concluido and status messages.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.pdf.util.PDFUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

/**
 * Classe para validação do uso do LPA na assinatura.
 */
public final class LpaSignatureValidator extends AbstractVerification {
	
	/**
	 * Created once in the constructor and reused by every verificar call.
	 */
	private final VerificadorAssinaturaBasico lpaSignatureVerifier;//Verificador da assinatura do LPA
	
	/**
	 * Must be assigned before verificar for the integrity check to run. While it is null, only the
	 * presence of the signature is checked.
	 */
	public LPA lpa;//lpa para análise.
	
	private final PDFUtil pdfUtil = new PDFUtil();
	
	public LpaSignatureValidator(COSDictionary dssDictionary) {
		super(null, dssDictionary);
		this.lpaSignatureVerifier = new VerificadorAssinaturaBasico();
		// Chain checking is turned off so that only the signature over the LPA content decides the
		// result.
		lpaSignatureVerifier.setVerificarCadeia(false);
	}
	
	private void setLpa(LPA lpa) {
		this.lpa = lpa;
	}

	@Override
	protected final void loadData(COSDictionary dssDictionary) {
		if(dssDictionary == null) {
			return;
		}
		
		COSArray lpaSignatures = null;
		COSBase item = dssDictionary.getItem(IdentificadoresAtributosPdf.PBAD_LPA_SIGNATURES);
		if(item instanceof COSArray) {
			lpaSignatures = (COSArray) item;
		} else if(item instanceof COSObject) {
			lpaSignatures = (COSArray) ((COSObject) item).getObject();
		} 
		
		if(lpaSignatures != null) {
			COSObject lpaSignatureStreamRef;
			COSStream lpaSignatureStream;
			byte[] lpaSignature;
			
			for(int i = 0; i < lpaSignatures.size(); i++) {
				try {
					lpaSignatureStreamRef = (COSObject) lpaSignatures.get(i);
					lpaSignatureStream = (COSStream) lpaSignatureStreamRef.getObject();
					try (InputStream lpaSignatureIn = lpaSignatureStream.createInputStream()) {
						lpaSignature = IOUtils.toByteArray(lpaSignatureIn);
					}
					// The bytes are stored unparsed, and parsing waits until verification, so a
					// malformed signature is only detected in verificar.
					cache.put(lpaSignatureStreamRef.getObjectNumber(), lpaSignature);
				} catch (Exception e) {
					//Assinatura inválida é ignorada.
				}
			}
		} 
	}
	
	@Override
	public final void verificar(StatusAbstract status, COSDictionary dssDictionary) {
		super.verificar(status, dssDictionary);
		// A local variable, so nothing carries over from an earlier call.
		byte[] lpaSignature = null;
		if(dssDictionary != null) { 
			// Only the first element of the reference array is used. An uncached object number
			// leaves the signature null.
			COSArray lpaSignatureRef = (COSArray) dssDictionary.getDictionaryObject(IdentificadoresAtributosPdf.PBAD_LPA_SIGNATURE);
			if(lpaSignatureRef != null)	
				lpaSignature = (byte[]) cache.get(((COSObject) lpaSignatureRef.get(0)).getObjectNumber());			
		}
		
		// Both flags first reflect only whether a cached signature was found.
		ok = lpaSignature != null;
		concluido = lpaSignature != null;		
		// With no LPA set, a found signature leaves both flags true and adds no message.
		if(ok && lpa != null) {
			//Se existe verifica integridade da assinatura do lpaArtifact.
			StatusVerificacao statusLpaSignature = null;
			try {
				// The signature bytes go in the first argument and the LPA bytes act as the
				// original content being verified.
				FileHandlerOutputStream lpaSignatureFileHandlerOutputStream = pdfUtil.getFileHandler(new ByteArrayInputStream(lpaSignature));
				FileHandlerOutputStream lpaFileHandlerOutputStream = pdfUtil.getFileHandler(new ByteArrayInputStream(lpa.getBytesLPA()));	
				statusLpaSignature = lpaSignatureVerifier.verificarAssinaturaComOriginal(lpaSignatureFileHandlerOutputStream,
						lpaFileHandlerOutputStream);
						
				// An alert adds a warning but keeps concluido true. INVALIDO or
				// INVALIDO_NAO_INTEGRO clears concluido. Any other overall status adds nothing.
				if(statusLpaSignature.getStatusGeral() == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
					addMessage("alerta.assinatura.atributo.lpaSignature", StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				} else if ((statusLpaSignature.getStatusGeral() == StatusVerificacaoEnum.INVALIDO) || 
						(statusLpaSignature.getStatusGeral() == StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO)){
					concluido = false;
					addMessage("erro.assinatura.atributo.lpaSignature", StatusVerificacaoEnum.INVALIDO);
				}
				
			} catch(Exception e) {
					// Any failure while wrapping the bytes or verifying is handled the same way as
					// an invalid signature.
					concluido = false;
					addMessage("erro.assinatura.atributo.lpaSignature", StatusVerificacaoEnum.INVALIDO);
			}
			
			if(statusLpaSignature != null) {
				statusLpaSignature.getStatusAssinaturas().get(0).getCertificadoSignatario();
			}
		}	
	}
}

package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFBasica;
import java.util.Date;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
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
public final class ValidadorLpaAssinatura extends VerificationBase {
	
	private final VerificadorFrameworkCades lpaSignatureVerifier;//Verificador da assinatura do LPA
	
	public LPA lpa;//lpa para análise.
	
	private final PDFUtil pdfUtil = new PDFUtil();
	
	public ValidadorLpaAssinatura(COSDictionary dssDictionary) {
		super(null, dssDictionary);
		// Chain verification is off: only the integrity of the LPA signature over the LPA bytes is
		// checked.
		this.lpaSignatureVerifier = new VerificadorFrameworkCades();
		lpaSignatureVerifier.setVerificarCadeia(false);
	}
	
	private void setLpa(LPA lpa) {
		this.lpa = lpa;
	}

	/**
	 * Caches the raw bytes of each LPA signature stream by object number; the signature is only
	 * verified in verificar.
	 */
	@Override
	protected final void load(COSDictionary dssDictionary) {
		if(dssDictionary == null) {
			return;
		}
		
		COSArray lpaSignatures = null;
		COSBase item = dssDictionary.getItem(AttributeIds.DSS_LPA_SIGNATURE);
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
					cachedObjects.put(lpaSignatureStreamRef.getObjectNumber(), lpaSignature);
				} catch (Exception e) {
					//Assinatura inválida é ignorada.
				}
			}
		} 
	}
	
	public final void validar(StatusAbstract status, COSDictionary dssDictionary) {
		super.setStatus(status, dssDictionary);
		byte[] lpaSignature = null;
		if(dssDictionary != null) { 
			// Only the first referenced signature is looked up; a reference missing from the cachedObjects
			// leaves it null.
			COSArray lpaSignatureRef = (COSArray) dssDictionary.getDictionaryObject(AttributeIds.VRI_LPA_SIGNATURE);
			if(lpaSignatureRef != null)	
				lpaSignature = (byte[]) cachedObjects.get(((COSObject) lpaSignatureRef.get(0)).getObjectNumber());			
		}
		
		verified = lpaSignature != null;
		completed = lpaSignature != null;		
		// Without an LPA set beforehand, only presence is reported, and completed stays true
		// whenever a signature was found.
		if(verified && lpa != null) {
			//Se existe verifica integridade da assinatura do lpaArtifact.
			StatusVerificacao statusLpaSignature = null;
			try {
				FileHandlerOutputStream lpaSignatureFileHandlerOutputStream = pdfUtil.getFileHandler(new ByteArrayInputStream(lpaSignature));
				FileHandlerOutputStream lpaFileHandlerOutputStream = pdfUtil.getFileHandler(new ByteArrayInputStream(lpa.getBytesLPA()));	
				statusLpaSignature = lpaSignatureVerifier.verificarAssinaturaComOriginal(lpaSignatureFileHandlerOutputStream,
						lpaFileHandlerOutputStream);
						
				// A warning keeps completed true, an invalid or non-integral result clears it, and
				// any other status adds no message.
				if(statusLpaSignature.getStatusGeral() == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
					registerMessage("alerta.assinatura.atributo.lpaSignature", StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				} else if ((statusLpaSignature.getStatusGeral() == StatusVerificacaoEnum.INVALIDO) || 
						(statusLpaSignature.getStatusGeral() == StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO)){
					completed = false;
					registerMessage("erro.assinatura.atributo.lpaSignature", StatusVerificacaoEnum.INVALIDO);
				}
				
			} catch(Exception e) {
					completed = false;
					registerMessage("erro.assinatura.atributo.lpaSignature", StatusVerificacaoEnum.INVALIDO);
			}
			
			if(statusLpaSignature != null) {
				statusLpaSignature.getStatusAssinaturas().get(0).getCertificadoSignatario();
			}
		}	
	}
	public final void definirData(final Date data) {
		setVerificationDate(data);
	}

	/** Assinatura da LPA presente e valida. */
	public final boolean isValida() {
		return completed;
	}

	/** Assinatura da LPA referenciada no VRI. */
	public final boolean temArtefato() {
		return verified;
	}
}

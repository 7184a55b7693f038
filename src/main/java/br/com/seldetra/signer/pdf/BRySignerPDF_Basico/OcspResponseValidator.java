package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.ocsp.RespostaIndividual;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.ocsp.excecoes.ExcecaoOCSP;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

/**
 * Classe para validação da resposta OCSP disponível no atributo DSS. Este validador mantém
 * cache das respostas OCSP lidas do DSS.
 */
public final class OcspResponseValidator extends AbstractVerification {
	
	public X509Certificado signer;//Certificado assinante.	
	public boolean responsesFound;
	
	public OcspResponseValidator(GerenciadorDeCadeiaELCR chainManager, COSDictionary dssDictionary) {
		super(chainManager, dssDictionary);
	}

	public List<X509Certificado> certificates;//Certificados que formam a cadeia de confiança do assinante.
	public RespostaOCSPBasica ocspResponse;
	
	private void setCertificates(List<X509Certificado> certificates) {
		this.certificates = certificates;
	}

	private void setSigner(X509Certificado signer) {
		this.signer = signer;
	}
	
	/**
	 * Parses each OCSP stream as a full OCSP response, or else as a basic one, and caches it by
	 * object number; unreadable entries are skipped.
	 */
	@Override
	protected final void loadData(COSDictionary dssDictionary) {
		if(dssDictionary == null) {
			return;
		}
		
		COSArray ocsps = null;
		COSBase item = dssDictionary.getItem(IdentificadoresAtributosPdf.OCSPS);
		if(item instanceof COSArray) {
			ocsps = (COSArray) item;
		} else if(item instanceof COSObject) {
			ocsps = (COSArray) ((COSObject) item).getObject();
		} 
		
		if(ocsps != null) {
			COSStream ocspStream;
			COSObject ocspRef;
			ByteArrayInputStream bais;
			RespostaOCSPBasica ocspResponse;
			
			for(int i = 0; i < ocsps.size(); i++) {
				try {
					ocspRef = (COSObject) ocsps.get(i);
					ocspStream = (COSStream) ocspRef.getObject();
					try (InputStream ocspIn = ocspStream.createInputStream()) {
						bais = new ByteArrayInputStream(IOUtils.toByteArray(ocspIn));
					}
					try {
						ocspResponse = new RespostaOCSP(bais);
					} catch (ExcecaoOCSP e) {
						// Streams written by earlier versions hold only the basic response.
						bais.reset();
						ocspResponse = new RespostaOCSPBasica(bais);
					}
					cache.put(ocspRef.getObjectNumber(), ocspResponse);
				} catch (Exception e) {
					//Entrada inválida é ignorada.
				}
			}
		}
		
	}
	
	private RespostaOCSPBasica getOcspResponse() {
		return ocspResponse;
	}
	
	private boolean isResponsesFound() {
		return responsesFound;
	}

	@Override
	public final void verificar(StatusAbstract status, COSDictionary dssDictionary) {
		super.verificar(status, dssDictionary);
		// responsesFound is not reset, so once set it stays true for later calls on the same
		// instance.
		ocspResponse = null;
		
		//Resolve lista de respostas incluídas no atributo DSS.OCSP no objeto indicado 
		List<RespostaOCSPBasica> ocspResponses = readResponses(dssDictionary);
		
		if(!ocspResponses.isEmpty()) {
			//Existem respostas para analise.
			responsesFound = true;
		}
		// certificates and signer must be set before this runs with any responses, since both are
		// dereferenced without checks.
		selectResponse(ocspResponses);
	}
	
	/**
	 * Seleciona uma das respostas lidas.
	 */
	private void selectResponse(List<RespostaOCSPBasica> responses) {
		if(responses.isEmpty()) {
			return;
		}
		
		// Every response is examined and a later match overwrites an earlier one, so the last
		// match wins; each break leaves only the inner loop.
		for(RespostaOCSPBasica response: responses) {
			if(response.getSignatario() == null) {
				// With no signer in the response, a chain certificate must have issued it. The
				// individual answer at that certificate's index must also carry the signer's
				// serial number.
				for(int i = 0; i < certificates.size(); i++) {
					if(response.isEmitida(certificates.get(i))) {
						//Certificado garante resposta
						//Confira número serial
						RespostaIndividual respostaIndividual = response.getRespostas().get(i);
						if(respostaIndividual.getNumeroSerial().equals(signer.getNumeroSerial())) {
							this.ocspResponse = response;
							break;
						}
					}
				}
			} else {
				//Verifica se o signatário do OCSP está presente na lista de certificados
				if(response.isEmitida(response.getSignatario())) {
					for(int i = 0; i < certificates.size(); i++) {
						 if(signer.isEmitido(certificates.get(i))) {
							 if(response.getSignatario().equals(certificates.get(i)) || 
									 response.getSignatario().isEmitido(certificates.get(i))) {
								 ocspResponse = response;
								 break;
							 }
						 }
					}
				}
			}
		}
	}

	/**
	 * Lê as resposta OCSP no DSS deste objeto. 
	 */
	private List<RespostaOCSPBasica> readResponses(COSDictionary dssDictionary) {
		List<RespostaOCSPBasica> ocspResponses = new ArrayList<>();
		if(dssDictionary != null) {
			String dssType = "OCSP";
			if(settings.getAtributosDSSObrigatoriosVerificacao() != null) {
				settings.getAtributosDSSObrigatoriosVerificacao();
				// With mandatory attributes configured, the OCSP mandatory identifier is used,
				// except for ADRA or ADRC version 1.0, which read OCSPS.
				dssType = IdentificadoresAtributosPdf.OCSP;
				Perfil sigProfile = settings.getPerfil();
				float version = settings.getVersao();
				if((sigProfile == Perfil.ADRA || sigProfile == Perfil.ADRC) && version == 1.0f) {
					dssType = IdentificadoresAtributosPdf.OCSPS;
				}
			}
			
			COSArray ocsps = (COSArray) dssDictionary.getDictionaryObject(dssType);
			
			if(ocsps != null) {
				collectResponses(ocspResponses, ocsps);
			}
		}
		return ocspResponses;
	}
	
	/**
	 * Procura em cache os objetos de resposta OCSP
	 */
	private void collectResponses(List<RespostaOCSPBasica> ocspResponses, COSArray ocsps) {
		// Only references that loadData cached are collected; the others are dropped silently.
		for(int i = 0; i < ocsps.size(); i++) {
			COSObject ocspRef = (COSObject) ocsps.get(i);
			if(cache.containsKey(ocspRef.getObjectNumber())) {
				ocspResponses.add((RespostaOCSPBasica) cache.get(ocspRef.getObjectNumber()));
			}
		}
	}
		
}

/*
 * Handles the digital-signature message actions: listing certificates, signing, saving signed
 * files and fetching a certificate's keys. Each do method reads the request through getParams and
 * getPrincipal. It then delegates to a certificate manager, a signer or a file dialog, and reports
 * the outcome through setData, setMessage and setSuccess.
 */
package br.com.torlavia.message;

import br.com.torlavia.LSAAssinaturaDigitalBase;
import br.com.torlavia.LSAAssinaturaDigitalCms;
import br.com.torlavia.LSAAssinaturaDigitalPdf;
import br.com.torlavia.LSAAssinaturaDigitalXml;
import br.com.torlavia.LSACertificadoManager;
import br.com.torlavia.LSGDialogFileChoose;
import br.com.torlavia.LSGMessage;
import br.com.torlavia.assinatura.certificado.InformacaoCertificado;
import br.com.torlavia.assinatura.util.SystemLog;
import br.com.torlavia.enums.LSAAssinaturaParametrosEnum;
import br.com.torlavia.exception.LSAAssinaturaDigitalException;
import br.com.torlavia.util.LSGSystemLog;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class LSAAssinaturaDigital extends LSGMessage {
	public void doListaCertificado() {
		LSACertificadoManager certManager = new LSACertificadoManager();
		// Filters come from both the request parameters and the principal's properties;
		// doBuscaChaveCertificado uses only the parameters.
		certManager.setFiltrosParametros(getParams());
		certManager.setFiltrosPropriedades(getPrincipal().getPropriedades());

		try {
			setData(certManager.getCertificadoManager().getAllCertificadosJSON());
			setSuccess(Boolean.TRUE);
		} catch (Exception ex) {
			SystemLog.log("Falha no carregamento dos certificados: " + ex.getMessage(), Level.WARNING);
		}
	}

	public void doAssinatura() {
		LSAAssinaturaDigitalBase assinatura = null;
		
		// Selects the signer by the padrao.assinatura value. The match is exact and
		// case-sensitive, so "cms" falls to default and leaves assinatura null.
		switch (getParam(LSAAssinaturaParametrosEnum.PADRAO_ASSINATURA.toString())){
			case "CMS": assinatura = new LSAAssinaturaDigitalCms(); break;
			case "XML": assinatura = new LSAAssinaturaDigitalXml(); break;
			case "PDF": assinatura = new LSAAssinaturaDigitalPdf(); break;
			
			default:
				break;
		}
		
		if (assinatura != null){
			// The id, parameters and principal are handed to the signer before doAssinatura is
			// called.
			assinatura.setIdMessage(getId());
			assinatura.setParametros(getParams());			
			assinatura.setPrincipal(getPrincipal());
			
			try {
				assinatura.doAssinatura();
				setData(assinatura.getDadosRetorno());
				setSuccess(true);
				// Returning here means the trailing setSuccess(false) runs only for the
				// unknown-standard and exception paths.
				return;
			} catch (Exception e) {
				setMessage(e.getMessage());
			}
		}else {
			setMessage("Tipo de padrão de assinatura não encontrado.");			
		}
		setSuccess(false);
	}

	public void doSalvaArquivosAssinados() {
		LSGDialogFileChoose fileChoose = new LSGDialogFileChoose();
		fileChoose.setArquivos(getParams().getJSONArray(LSAAssinaturaParametrosEnum.ARQUIVOS_ASSINADOS.toString()));
		fileChoose.setSomenteDiretorios(true);
		try {
			fileChoose.doSalvaArquivos();
		} catch (IOException e) {
			LSGSystemLog.log("Não foi possível salvar os arquivos assinados", Level.WARNING);
			e.printStackTrace();
			setSuccess(false);
			return;
		}
		setMessage("Arquivos salvos com sucesso");
		// getSubstituir is a Boolean: null or true keeps the success text, while false swaps it
		// for the not-saved text. Success stays true in all three cases.
		if (fileChoose.getSubstituir() != null && !fileChoose.getSubstituir()){
			setMessage("Arquivos não foram salvos");
		}
		setSuccess(true);
	}

	public void doBuscaChaveCertificado() {
		try {
			LSACertificadoManager certManager = new LSACertificadoManager();
			certManager.setFiltrosParametros(getParams());

			List<InformacaoCertificado> certificados = certManager.getCertificadoManager().getAllCertificados();
			
			// Exactly one certificate must pass the filters. Zero or several matches both raise
			// CERTIFICADO_NAO_ENCONTRADO, whose text reaches the caller through setMessage.
			if (certificados.size() == 0 || certificados.size() > 1) {
				throw new LSAAssinaturaDigitalException(LSAAssinaturaDigitalException.CERTIFICADO_NAO_ENCONTRADO);
			}

			InformacaoCertificado certificado = certificados.get(0); 
			
			// Data is a one-element array holding an object with the single key chaves.
			JSONArray data = new JSONArray();
			JSONObject result = new JSONObject();

			result.put("chaves", certificado.getChaves());
			data.put(result);
			setData(data);

			setSuccess(Boolean.TRUE);
		} catch (Exception e) {
			setMessage(e.getMessage());
			setSuccess(Boolean.FALSE);
		}
	}
}

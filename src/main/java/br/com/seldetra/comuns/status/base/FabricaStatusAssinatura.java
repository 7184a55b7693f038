/*
 * Maps a signature standard to the status class that represents it, each built with the given
 * verification status: CMS and XML share the simple status, CAdES and XAdES share the advanced
 * status, while PDF and PAdES each have their own.
 */
package br.com.seldetra.comuns.status.base;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.StatusAssinaturaPAdES;
import br.com.seldetra.comuns.status.StatusAssinaturaPDF;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;

public class FabricaStatusAssinatura {
	
	/**
	 * Private, so the class is used only through its static method.
	 */
	private FabricaStatusAssinatura(){
		
	}


	public static StatusAssinaturaAbstract getStatusAssinatura(PadraoAssinaturaEnum padraoAssiantura, StatusVerificacaoEnum statusVerificacao){
		
		StatusAssinaturaAbstract status = null;
		
		// A null standard throws NullPointerException in the switch; a standard without a case
		// yields null.
		switch (padraoAssiantura) {
		case CMS:
		case XML:			
			status = new StatusAssinaturaSimples(statusVerificacao);
			
			break;
		case PDF:
			status = new StatusAssinaturaPDF(statusVerificacao);
			
			break;
		case CADES:
		case XADES:
			status = new StatusAssinaturaAvancado(statusVerificacao);
			
			break;
		case PADES:
			status = new StatusAssinaturaPAdES(statusVerificacao);
			
			break;

		default:
			break;
		}
		return status;
	}

}

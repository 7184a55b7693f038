/*
 * Base of verification statuses: keeps a verification status that only moves to higher ordinals,
 * plus three message containers for infos, alerts and errors. Each container is tagged with the
 * status type the subclass reports, and setTipoStatus retags all of them together.
 */
package br.com.seldetra.comuns.status.base;

import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoStatusEnum;

import java.util.List;

public abstract class StatusAbstract {
	
	    protected StatusVerificacaoEnum statusVerificacao;
	    /**
	     * Field initializers call the abstract getTipoStatus before any subclass constructor runs,
	     * so a subclass whose getTipoStatus reads its own fields sees them unset.
	     */
	    protected RetornoStatus 		retornoInfos = new RetornoStatus(getTipoStatus());
	    protected RetornoStatus 		retornoAlertas = new RetornoStatus(getTipoStatus());
	    protected RetornoStatus 		retornoErros = new RetornoStatus(getTipoStatus());

	    @Deprecated
  		protected Exception excecao;

		public StatusAbstract(){
			
			// Alerts and errors are built a second time here, replacing the initializer instances;
			// infos keep the initializer's.
			this.retornoAlertas = new RetornoStatus(getTipoStatus());
			this.retornoErros	= new RetornoStatus(getTipoStatus());
		}
	

		public StatusVerificacaoEnum getStatusVerificacao() {
	        return statusVerificacao;
	    }

	    public void setStatusVerificacao(StatusVerificacaoEnum statusVerificacao){
	    	
	    	// Only a higher ordinal replaces the stored status, e.g. a step from ordinal 2 down to
	    	// 1 is ignored; a null argument, or a field still null, throws NullPointerException.
	    	if(statusVerificacao.ordinal() > this.statusVerificacao.ordinal()){
	    		this.statusVerificacao = statusVerificacao;
	    	}
	    	
	    }
	    
	    
	   

	    
		public RetornoStatus getRetornoInfos() {
			return retornoInfos;
		}
		
		public List<ChaveDescricao> getListaInfos(){
			return retornoInfos.getListaDeMensagens();
		}


		
		/**
		 * Replacing a container makes getListaInfos read the new one; the previous messages are
		 * not carried over.
		 */
		public void setRetornoInfos(RetornoStatus retornoInfos) {
			this.retornoInfos = retornoInfos;
		}
		
		
		
		public RetornoStatus getRetornoAlertas() {
			return retornoAlertas;
		}
		
		public List<ChaveDescricao> getListaAlertas(){
			return retornoAlertas.getListaDeMensagens();
		}



		public void setRetornoAlertas(RetornoStatus retornoAlertas) {
			this.retornoAlertas = retornoAlertas;
		}


		
		public RetornoStatus getRetornoErros() {
			return retornoErros;
		}
		
		public List<ChaveDescricao> getListaErros(){
			return retornoErros.getListaDeMensagens();
		}


		
		public void setRetornoErros(RetornoStatus retornoErros) {
			this.retornoErros = retornoErros;
		}
		
		
		public abstract TipoStatusEnum getTipoStatus();

		
		
		/**
		 * Retags all three containers while keeping their messages.
		 */
		public void setTipoStatus(TipoStatusEnum tipoStatus){
			this.retornoAlertas.setTipoStatus(tipoStatus);
			this.retornoErros.setTipoStatus(tipoStatus);
			this.retornoInfos.setTipoStatus(tipoStatus);
		}
		
		

		@Deprecated
		public Exception getExcecao() {
			return excecao;
		}

		@Deprecated
		public void setExcecao(Exception excecao) {
			this.excecao = excecao;
		}
		
	

}

/*
 * Finishes the CMS signatures of one batch as a Callable. call hands the stored context to doWork,
 * which builds a signer configured with the carimbadoras returned by pddeService, finalizes the
 * signatures and wraps them with the worker id. pddeService is injected into the field by Spring
 * after construction, so only an instance obtained from the container has it. Prototype scope
 * gives each task its own instance with its own id and context.
 */
package br.com.seldetra.hub.thread;

import br.com.seldetra.hub.service.PDDEService;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.framework.AssinadorFramework;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.ts.excecoes.ExcecaoTS;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class WorkerThread implements Callable<LoteThreadFinalizacao> {
	
	@Autowired
    private PDDEService pddeService;
	private Integer idThread;
	private ContextoAssinaturaCMS contexto;
    
    public WorkerThread(Integer idThread, ContextoAssinaturaCMS contexto) {
         this.idThread = idThread;
         this.contexto = contexto;
     }	
        
    @Override
    public LoteThreadFinalizacao call() throws Exception {
        //Do work
        return doWork(contexto);
    } 
       
    /*
     * Finaliza as assinaturas do contexto usando as carimbadoras configuradas.
     */
    private LoteThreadFinalizacao doWork(ContextoAssinaturaCMS contexto) throws ExcecaoTS {
    	AssinadorFramework assinador = null;
		ContextoAssinador c = new ContextoAssinador();		
		// A new ContextoAssinador is built on every run, so the carimbadoras are fetched again for
		// each task rather than shared between workers.
		c.setCarimbadoras(pddeService.obtemCarimbadoras());
		assinador = new AssinadorFramework(c);
		// This empty list is always replaced by the result of finalizarAssinatura, or never used
		// if that call throws.
		List<InputStream> listaAssinaturas = new ArrayList<InputStream>();
		try {			
			listaAssinaturas = assinador.finalizarAssinatura(contexto);			
		} catch (ExcecaoCMS e) {			
			// ExcecaoCMS is checked and is not in the method's throws clause, so it is wrapped as
			// an unchecked IllegalStateException; ExcecaoTS passes through unchanged.
			throw new IllegalStateException(e);
		}
		return new LoteThreadFinalizacao(idThread, listaAssinaturas);
    }

	public PDDEService getPddeService() {
		return pddeService;
	}     
}

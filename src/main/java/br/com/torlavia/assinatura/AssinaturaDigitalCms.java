/*
 * Adapts the base signing flow to CMS. It supplies a CMS signer built on the base context and an
 * attached CMS context that holds the certificate, the signature profile and a comment. Before
 * each file is signed it also records that file's name in the context.
 */
package br.com.torlavia.assinatura;

import br.com.seldetra.signer.base.assinatura.AssinadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.cms.assinatura.Assinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivo;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalCmsParametrosEnum;

import org.json.JSONObject;

public class AssinaturaDigitalCms extends AssinaturaDigitalBase {
	/**
	 * Defaults to empty text, so the context always gets a comment string even when no comment was
	 * given.
	 */
	private String comentario = "";
    
    public String getComentario() {
    	return this.comentario;
    }
    
    public void setComentario(String comentario) {
    	this.comentario = comentario;
    }
    
    @Override
    public void loadParametros(JSONObject parametros) {
    	// Carrega os parâmetros da assinatura digital em geral
    	super.loadParametros(parametros);

    	if (parametros.has(AssinaturaDigitalCmsParametrosEnum.COMENTARIO_CONTEUDO.toString())) {
    		this.setComentario(parametros.getString(AssinaturaDigitalCmsParametrosEnum.COMENTARIO_CONTEUDO.toString()));
    	}
    }

    @Override
    protected AssinadorAbstract getInstanceAssinador() {
        // A new signer on each call, and assina calls this once per file.
        return new Assinador(this.getContextoAssinador());
    }

    @Override
    protected ContextoAssinaturaAbstract getInstanceContextoAssinatura() {
        // getCertificado may load the repository at this point; with no certificate source it
        // returns null and this line throws.
        ContextoAssinaturaCMS  contextCms  = new ContextoAssinaturaCMS(this.getCertificado().getCertificado(), this.getPerfilAssinaturaDigital());
        // Attached mode keeps the signed content inside the CMS output.
        contextCms.setAttached(true);
        contextCms.addInformacao(this.getComentario());
        
        return contextCms;
    }

	@Override
	protected void doConfiguracaoDocumento(AssinadorAbstract assinador, ContextoAssinaturaAbstract contexto, AssinaturaDigitalArquivo arquivo) throws Exception {
		
		// The base hook is empty, but calling it keeps any behaviour added higher up.
		super.doConfiguracaoDocumento(assinador, contexto, arquivo);

    	// The cast holds because assina passes the context created by
    	// getInstanceContextoAssinatura in this class.
    	ContextoAssinaturaCMS contextCms = (ContextoAssinaturaCMS) contexto;
    	
    	// Registrado o nome do arquivo no contexto
    	contextCms.addNomeDoArquivo(arquivo.getNomeArquivo());
    }
}

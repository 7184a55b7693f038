/*
 * Holds the state shared by every signing job: an error flag with its last message, the list of
 * files to sign, and certificate and revocation-list file caches that are built only when first
 * asked for. setError with a message also sends that message to SystemLog. Both cache getters
 * report a construction failure through the same error flag and return null instead of throwing.
 */
package br.com.torlavia.assinatura;

import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmArquivo;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmArquivo;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivo;
import br.com.torlavia.assinatura.util.SystemLog;

import java.util.ArrayList;
import java.util.List;

public abstract class AssinaturaDigitalAbstract {
	
    /**
     * Starts false and changes only through setError, so a failure stays recorded until a caller
     * sets it back.
     */
    private Boolean     error     = false;
    private String      lastError = "";

    private CacheX509CertificadoEmArquivo cacheCertificado;
    private CacheX509LCREmArquivo cacheLCR;

    protected List<AssinaturaDigitalArquivo> arquivos;

    public AssinaturaDigitalAbstract() {
        // Starts with an empty mutable list so addArquivo works right after construction.
        this.resetArquivo();
    }
    
    public void setError(Boolean error) {
    	this.error = error;
    }

    public void setError(Boolean error, String lastError) {
    	this.error     = error;
    	this.lastError = lastError;

    	SystemLog.log(lastError);
    }

    public void setLastError(String lastError) {
    	this.lastError = lastError;
    }

    public void setArquivos(List<AssinaturaDigitalArquivo> arquivos) {
		// Keeps the caller's list by reference, so later addArquivo calls add to that same list;
		// passing null makes addArquivo throw NullPointerException.
		this.arquivos = arquivos;
	}

    public void addArquivo(AssinaturaDigitalArquivo arquivo) {
		this.arquivos.add(arquivo);
	}

    public void resetArquivo() {
		this.arquivos = new ArrayList<AssinaturaDigitalArquivo>();
	}
	
    public Boolean isError() {
    	return this.error;
    }

    public String getIsError() {
    	// Returns the text "true" or "false"; throws NullPointerException if setError(null) was
    	// called.
    	return this.error.toString();
    }

    public String getLastError() {
    	return this.lastError;
    }

	public List<AssinaturaDigitalArquivo> getArquivos() {
		return this.arquivos;
	}

    protected CacheX509CertificadoEmArquivo getCacheCertificado() {
		// Criado o cache necessário
		if (this.cacheCertificado == null) {
			try {
				// Built once and reused on later calls.
				this.cacheCertificado = new CacheX509CertificadoEmArquivo();
			} 
			catch (ExcecaoCache exception) {
				// The field stays null, so callers get null and the next call tries to build the
				// cache again.
				this.setError(true, "Erro ao carregar o cache de certificado.");
				exception.printStackTrace();
			}
		}

		return this.cacheCertificado;
	}

    protected CacheX509LCREmArquivo getCacheLCR() {
		// Criado o cache necessário
		if (this.cacheLCR == null) {
			try {
				// Built once and reused, like the certificate cache.
				this.cacheLCR = new CacheX509LCREmArquivo();
			} 
			catch (ExcecaoCache exception) {
				this.setError(true, "Erro ao carregar o cache de certificado.");
				exception.printStackTrace();
			}
		}

		return this.cacheLCR;
	}
}

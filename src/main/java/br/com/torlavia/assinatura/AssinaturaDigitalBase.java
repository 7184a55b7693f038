/*
 * Drives the signing of the queued files: processaAssinatura formats each file's input, calls
 * assina, then formats the output, and stops at the first recorded error. assina obtains a signer
 * and a context from the subclass, passes the file content as a one-element batch, and hands the
 * first signed stream back to the file. Key material is resolved lazily and cached: getRepositorio
 * and getCertificado choose between repository info, a selected certificate, in-memory certificate
 * content and a file path, in a fixed order. loadParametros fills the options from JSON, and
 * assinaString signs Base64 data directly with the private key through java.security.Signature.
 */
package br.com.torlavia.assinatura;

import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.signer.base.assinatura.AssinadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.util.Mensagens;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivo;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivoFormat;
import br.com.torlavia.assinatura.certificado.CertificadoManager;
import br.com.torlavia.assinatura.certificado.InformacaoCertificado;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalAlgoritmoHashEnum;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalFormatoEnum;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalParametrosEnum;
import br.com.torlavia.assinatura.enums.IPMRepositorioEnum;
import br.com.torlavia.assinatura.repositorio.InformacaoRepositorio;
import br.com.torlavia.assinatura.repositorio.RepositorioManager;
import br.com.torlavia.assinatura.util.SystemLog;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AssinaturaDigitalBase extends AssinaturaDigitalAbstract {
    private IRepositorio                            repositorio;
    private InformacaoRepositorio                 
                                                    infoRepositorio;
    private InformacaoCertificado                   certificado;
    private boolean                                 incluiCadeia;
    private boolean                                 obterCadeiaOnLine;
    /**
     * Input and output formats both default to BASE64 until loadParametros or a setter changes
     * them.
     */
    private AssinaturaDigitalFormatoEnum            formataDadosEntrada  = AssinaturaDigitalFormatoEnum.BASE64;
    private AssinaturaDigitalFormatoEnum            formataDadosSaida    = AssinaturaDigitalFormatoEnum.BASE64;
    /**
     * Defaults to SHA256; setAlgoritmoHash changes it only for SHA256 or SHA1.
     */
    private AlgoritmoHash   					    algoritmoHash        = AlgoritmoHash.SHA256;
    private AssinaturaDigitalRequisicao 		    requisicao;
    /**
     * Set from the "arquivo.assinado" entry of the first file in the JSON parameters, and readable
     * by subclasses.
     */
    protected boolean 									assinado;
    
    /**
     * The three credential sources for a file-based repository; the content takes precedence over
     * the path, and the password is used with either.
     */
    private String     diretorioCertificado;
    private byte[]       conteudoCertificado;
    private String            senhaCertificado;
    
    public AssinaturaDigitalBase() {
    	// incluiCadeia keeps its Java default of false, so by default neither a chain is embedded
    	// nor fetched online.
    	this.obterCadeiaOnLine = false;
    }

    protected abstract AssinadorAbstract getInstanceAssinador();

    protected abstract ContextoAssinaturaAbstract getInstanceContextoAssinatura();

    public void setRepositorio(IRepositorio repositorio) {
		this.repositorio = repositorio;
	}

    public void setInfoRepositorio(InformacaoRepositorio infoRepositorio) {
    	this.infoRepositorio = infoRepositorio;
	}

    public void setCertificado(InformacaoCertificado certificado) {
    	this.certificado = certificado;
    }

    public void setIncluiCadeia(boolean incluiCadeia) {
    	this.incluiCadeia = incluiCadeia;
    }

    public void setObterCadeiaOnLine(boolean obterCadeiaOnLine) {
    	this.obterCadeiaOnLine = obterCadeiaOnLine;
    }

    public void setFormataDadosEntrada(AssinaturaDigitalFormatoEnum formataDadosEntrada) {
    	this.formataDadosEntrada = formataDadosEntrada;
    }

    public void setFormataDadosSaida(AssinaturaDigitalFormatoEnum formataDadosSaida ) {
    	this.formataDadosSaida = formataDadosSaida;
    }

    public void setDiretorioCertificado(String diretorioCertificado) {
		this.diretorioCertificado = diretorioCertificado;
	}

    public void setConteudoCertificado(String certificado) {
		// Decodes the Base64 text at once, so the field holds the raw certificate container bytes
		// that getRepositorio loads later.
		this.conteudoCertificado = Base64.decode(certificado);
	}
    
    public void setSenhaCertificado(String senhaCertificado) {
		this.senhaCertificado = senhaCertificado;
	}
    
    public void setAlgoritmoHash(int algoritmoHash) {
    	// Maps the numeric code to the project enum and then to the library algorithm through the
    	// enum overload below.
    	this.setAlgoritmoHash(AssinaturaDigitalAlgoritmoHashEnum.valueOf(algoritmoHash));
	}

    public void setAssinaturaDigitalRequisicao(AssinaturaDigitalRequisicao requisicao) {
    	this.requisicao = requisicao;
    }

	public void setAlgoritmoHash(AssinaturaDigitalAlgoritmoHashEnum algoritmoHash) {
		// A null argument throws NullPointerException at the switch.
		switch (algoritmoHash) {
			case SHA256: {
				this.algoritmoHash = AlgoritmoHash.SHA256;				
				break;
			}
			case SHA1: {
				this.algoritmoHash = AlgoritmoHash.SHA1;				
				break;
			}
			// Any other enum value leaves the current algorithm unchanged.
			default: break;
		}
	}

    /**
     * Every option key is optional, and a missing key keeps the current value; the files entry,
     * though, is required by loadParametrosArquivo, which always runs at the end.
     */
    public void loadParametros(JSONObject parametros) {
    	if (parametros.has(AssinaturaDigitalParametrosEnum.FORMATO_DADOS_ENTRADA.toString())) {
    		this.setFormataDadosEntrada(AssinaturaDigitalFormatoEnum.valueOf(parametros.getInt(AssinaturaDigitalParametrosEnum.FORMATO_DADOS_ENTRADA.toString())));
    	}
    	
    	if (parametros.has(AssinaturaDigitalParametrosEnum.FORMATO_DADOS_SAIDA.toString())) {
    		this.setFormataDadosSaida(AssinaturaDigitalFormatoEnum.valueOf(parametros.getInt(AssinaturaDigitalParametrosEnum.FORMATO_DADOS_SAIDA.toString())));
    	}
    	
    	if (parametros.has(AssinaturaDigitalParametrosEnum.INCLUI_CADEIA.toString())) {
    		this.setIncluiCadeia(parametros.getBoolean(AssinaturaDigitalParametrosEnum.INCLUI_CADEIA.toString()));
    	}
    	
    	if (parametros.has(AssinaturaDigitalParametrosEnum.OBTER_CADEIA_ONLINE.toString())) {
    		this.setObterCadeiaOnLine(parametros.getBoolean(AssinaturaDigitalParametrosEnum.OBTER_CADEIA_ONLINE.toString()));
    	}
    	
    	if (parametros.has(AssinaturaDigitalParametrosEnum.ALGORITMO_HASH.toString())) {
    		this.setAlgoritmoHash(parametros.getInt(AssinaturaDigitalParametrosEnum.ALGORITMO_HASH.toString()));
    	}
    	
    	this.loadParametrosArquivo(parametros);
    }

    public void loadParametrosArquivo(JSONObject parametros) {
		// getJSONArray throws JSONException if the files key is missing or does not hold an array.
		JSONArray jsonArray     = parametros.getJSONArray(AssinaturaDigitalParametrosEnum.ARQUIVOS_ASSINATURA.toString());
		// Only the first file object is read, and an empty array makes getJSONObject(0) throw
		// JSONException.
		JSONObject jsonObject = jsonArray.getJSONObject(0);
    	if (jsonObject.has("arquivo.assinado")) {
    		this.setAssinado(jsonObject.getBoolean("arquivo.assinado"));
    	}
    }

    public IRepositorio getRepositorio() {
        // Repository info always wins and is read again on every call, replacing any cached
        // repository. Otherwise a repository that is already set is kept, and the first non-null
        // of certificado, conteudoCertificado and diretorioCertificado decides how to create it.
        if (this.infoRepositorio != null) {
            this.repositorio = this.infoRepositorio.getRepositorio();
        }
        else if ((this.repositorio == null) && (this.certificado != null)) {
			// The selected certificate's repository type decides the source: PESSOAL uses the
			// shared personal repository and PKCS11 asks the manager for a new user repository.
			// Any other type leaves the field null.
			IPMRepositorioEnum tipoRepEnum = this.certificado.getRepositorioEnum();
			switch (tipoRepEnum) {
			case PESSOAL:
				this.repositorio = RepositorioManager.getInstance().getRepositorioPessoal();
				break;
			case PKCS11:
				this.repositorio = RepositorioManager.getInstance().getNewRepositorioUser();
				break;
			default:
				break;
			}
		}
        else if ((this.repositorio == null) && (this.conteudoCertificado != null)) {
        	try {
    			// Any loading failure, for example a wrong password, becomes an
    			// IllegalStateException that carries the cause.
    			this.repositorio = RepositorioManager.getRepositorioArquivo(this.conteudoCertificado, this.senhaCertificado);
			}
        	catch (Exception e) {throw new IllegalStateException("Não foi possível carregar o repositório do certificado.", e);}
        }
        else if ((this.repositorio == null) && (this.diretorioCertificado != null)) {
        	try {
    			// Same loading as above, but from a path on disk.
    			this.repositorio = RepositorioManager.getRepositorioArquivo(this.diretorioCertificado, this.senhaCertificado);
			}
        	catch (Exception e) {throw new IllegalStateException("Não foi possível carregar o repositório do certificado.", e);}
        }
        
        return this.repositorio;
    }

    public InformacaoCertificado getCertificado() {
		// File-based sources are checked before repository info here, the reverse of
		// getRepositorio. The cast needs getRepositorio to return a RepositorioArquivo, and the
		// first certificate found is used; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		if ((this.certificado == null) && ((this.conteudoCertificado != null) || (this.diretorioCertificado != null))) {
			RepositorioArquivo repositorio = (RepositorioArquivo) this.getRepositorio();

			List<InformacaoCertificado> certificados = CertificadoManager.getAllCertificadosFromRepositorioArquivo(repositorio);
			this.certificado = certificados.get(0);
		}
		else if ((this.certificado == null) && (this.infoRepositorio != null)) {
			// The result is cached, so later calls skip the lookup even if the repository info
			// changes.
			this.certificado = this.infoRepositorio.getCertificado();
		}

        return this.certificado;
    }

    protected ContextoAssinador getContextoAssinador() {
        // A fresh context on each call; this also resolves the repository through getRepositorio.
        ContextoAssinador contexto = new ContextoAssinador();

        // Informado o repositório para o contexto do assinador e definir
        // se deve-se obter a cadeia do certificado pela AIA
        contexto.setRepositorio(this.getRepositorio());
        contexto.setObterCadeiaOnline(this.getObterCadeiaOnLine());

        // Configura o uso de um cache de certificados e definir o baixador de arquivos
        // para que a cadeia online do certificado seja obtida, não estando a cadeia
        // incorporada no certificado
        if (this.getObterCadeiaOnLine()) {
            // The certificate cache is attached only when the online lookup is on, and it can be
            // null if the cache failed to build.
            contexto.setCacheCadeia(this.getCacheCertificado());
            // Reads the field directly rather than getAssinaturaDigitalRequisicao, so no request
            // object is created as a side effect and no downloader is set without one.
            if (this.requisicao != null) {
                ComunicacaoHTTP comunicacao = this.requisicao.getComunicacaoHTTP();
                if (comunicacao != null) {
                    // Define o baixador de arquivos para obter a cadeia online do certificado
                    contexto.setBaixadorDeArquivos(comunicacao);
                }
            }
        }

        return contexto;
    }

    protected Perfil getPerfilAssinaturaDigital() {
        // CADEIA when the chain must be embedded in the signature, otherwise BASICA.
        if (this.getIncluiCadeia()) {
            return Perfil.CADEIA;
        }
        return Perfil.BASICA;
    }

    public boolean getIncluiCadeia() {
        return this.incluiCadeia;
    }

    public boolean getObterCadeiaOnLine() {
        return this.obterCadeiaOnLine;
    }

    public AssinaturaDigitalFormatoEnum getFormataDadosEntrada() {
        return this.formataDadosEntrada;
    }

    public AssinaturaDigitalFormatoEnum getFormataDadosSaida() {
        return this.formataDadosSaida;
    }

    public String getSenhaCertificado() {
        return this.senhaCertificado;
    }
    
    /**
     * @return the algoritmoHash
     */
    public AlgoritmoHash getAlgoritmoHash() {
        return this.algoritmoHash;
    }

    /**
     * @return the requisicao
     */
    public AssinaturaDigitalRequisicao getAssinaturaDigitalRequisicao() {
    	// Verifica se a requisição já fora criada
    	if (this.requisicao == null) {
            // Created on first access and kept, so getContextoAssinador and loadCadeiaCertificado
            // see it afterwards.
            this.requisicao = new AssinaturaDigitalRequisicao();
    	}
        
        return this.requisicao;
    }
	
	public static PadraoAssinaturaEnum getPadraoAssinaturaEnum(String padraoAssinatura) {
		// Needs the exact constant name; any other text throws IllegalArgumentException.
		return PadraoAssinaturaEnum.valueOf(padraoAssinatura);
	}

    public AssinaturaDigitalArquivo getNewArquivoAssinatura() {
    	return new AssinaturaDigitalArquivo();
    }

	/**
	 * Decodes the Base64 input, signs it with the private key stored under the certificate's alias
	 * and the password, and returns the signature in Base64. If a listed exception is caught, the
	 * error flag is set and the original input text comes back unchanged.
	 */
	public final String assinaString(String conteudo) {
		byte[] dados = Base64.decode(conteudo);
		
		SystemLog.log("Assinando conteúdo string", Level.INFO);
		
		// Needs a file-based repository; other repository types fail at this cast.
		RepositorioArquivo repositorio = (RepositorioArquivo) this.getRepositorio();
		Signature assinatura           = null;
		
		try {
			// Buscada a chave privada do repositório de chaves
			PrivateKey chavePrivada = repositorio.getChavePrivada(this.getCertificado().getCertificado().getAlias(), this.getSenhaCertificado());
			
			// The JCA name is built from the enum name, so SHA256 gives "SHA256withRSA" and SHA1
			// gives "SHA1withRSA".
			assinatura = Signature.getInstance(this.getAlgoritmoHash().name() + "withRSA");

			// Iniciada a assinatura com a chave privada
			assinatura.initSign(chavePrivada);

			// Adicionado o conteúdo
			assinatura.update(dados);

			// Replaces the input text only after sign() succeeds.
			conteudo = Base64.encode(assinatura.sign());
		} 
		catch (ExcecaoChavePrivadaIrrecuperavel exception) {
			this.setError(true, "Não foi possível recuperar a chave privada do certificado.");
			exception.printStackTrace();
		} 
		catch (NoSuchAlgorithmException exception) {
			this.setError(true, "Algoritmo de assinatura não encontrado.");
			exception.printStackTrace();
		} 
		catch (InvalidKeyException exception) {
			this.setError(true, "Chave de assinatura inválida.");
			exception.printStackTrace();
		} 
		catch (SignatureException exception) {
			this.setError(true, "Não foi possível realizar assinatura do conteúdo");
			exception.printStackTrace();
		}

		return conteudo;
	}
    
    /**
     * Hook called after the context is built and before signing; the default does nothing, and any
     * exception it throws is reported by assina.
     */
    protected void doConfiguracaoDocumento(AssinadorAbstract assinador, ContextoAssinaturaAbstract contexto, AssinaturaDigitalArquivo arquivo) throws Exception {
    }

    protected Mensagens getMensagens() {
		return Mensagens.getInstance();
	}

    /**
     * Signs a single file and saves the result back into it. Every failure is caught and recorded
     * through setError instead of being thrown, which is what processaAssinatura checks after each
     * call.
     */
    protected void assina(AssinaturaDigitalArquivo arquivo) {

        SystemLog.log("Iniciando o assinador.", Level.INFO);

        try {
            // Instanciando o assinador apropriado e definindo o modo de assinatura.
            AssinadorAbstract assinador = this.getInstanceAssinador();

            // Inicia o processo de captura do certificado, em repositórios, selecionados
            // para realização da asssinatura
            SystemLog.log("Verificando certificado.", Level.INFO);
            // Runs before the content is opened, so a chain lookup happens once per file.
            this.doVerificaCertificadoAssinatura();
            
            // Recupera o conteúdo no formato correto (InputStream)
            SystemLog.log("Carregando conteúdo do arquivo.", Level.INFO);
            // The context takes a batch, so the single file is wrapped in a one-element list.
            List<InputStream> arquivos = new ArrayList<InputStream>();
            InputStream is = arquivo.getConteudoAsInputStream();
            try {
                arquivos.add(is);

                // Instanciado o contexto correto para assinatura
                SystemLog.log("Iniciando contexto.", Level.INFO);
                // The context comes from the subclass after the signer, and gets the batch and the
                // current hash algorithm before the hook runs.
                ContextoAssinaturaAbstract context = this.getInstanceContextoAssinatura();
                context.setConteudosDoLote(arquivos);
                context.setAlgoritmoHash(getAlgoritmoHash());
                
                // Configurando a categoria de dados do documento que se deseja assinar
                SystemLog.log("Configurando documento.", Level.INFO);
                // Subclasses add per-file details here, for example the file name.
                this.doConfiguracaoDocumento(assinador, context, arquivo);
                
                // Finalmente, desejando realizar a assinatura, e recuperar o conteúdo
                // assinado
                SystemLog.log("Assinando o conteúdo.", Level.INFO);
                // Only the first result is used because the batch holds exactly one stream.
                InputStream assinatura = assinador.assinar(context).get(0);
                
                // Salvando a assinatura no arquivo informado
                try {
                    arquivo.doSalvaConteudoAssinado(assinatura);
                }
                finally {
                    // Closes the signed stream even if saving fails, before the input stream is
                    // closed below.
                    assinatura.close();
                }
            }
            finally {
                // Closes the input stream on every path, including failures while signing.
                is.close();
            }

        } 
        catch (FileNotFoundException exception) {
            // Caught before IOException because FileNotFoundException is a subclass of it.
            this.setError(true, "Arquivo para assinatura não encontrado - " + exception.getMessage());
            exception.printStackTrace();
        } 
        catch (ExcecaoSigner exception) {
            // The library exception carries a message key, which Mensagens turns into readable
            // text.
            this.setError(true, "Não foi possível realizar a assinatura do documento - " + this.getMensagens().getString(exception.getChave()));
            exception.printStackTrace();
        } 
        catch (IOException exception) {
            this.setError(true, "Erro ao gravar arquivo assinado - " + exception.getMessage());
            exception.printStackTrace();
        } 
        catch (Exception exception) {
        	// Catches everything else, including failures from getRepositorio and the hook, and
        	// leaves out an empty or null message.
        	String message = exception.getMessage();
        	if ((message != null) && (!message.isEmpty())) {
        		this.setError(true, "Erro ao configurar documento para assinatura - " + exception.getMessage());
        	}        	
        	else {
        		this.setError(true, "Erro ao configurar documento para assinatura");        		
        	}

            exception.printStackTrace();
        }
    }

    /**
     * Final, so subclasses cannot skip the chain step; its only step is loadCadeiaCertificado.
     */
    protected final void doVerificaCertificadoAssinatura() throws Exception {
        // Verifica se a cadeia deve ser apontada online
        this.loadCadeiaCertificado();
    }

    protected void loadCadeiaCertificado() {
        // Verificando a necessidade de busca da cadeia de certificados
        if (this.getIncluiCadeia() && this.getObterCadeiaOnLine()) {
            // Uses the shared certificate cache and allows downloads from the AIA address in the
            // certificate.
            GerenciadorCadeiaCertificacao gerenciador = new GerenciadorCadeiaCertificacao(this.getCacheCertificado());
            gerenciador.setObterCertificadosPorAIA(true);
            
            if (this.requisicao != null) {
                // A proxy set on the request also applies to the chain downloads.
                Proxy proxy = this.requisicao.getNetProxy();
                if (proxy != null) {
                	gerenciador.setProxy(proxy);
                }
            }
            
			try {
				// Recuperando a cadeia online do certificado via AIA
				gerenciador.getCadeiaCertificado(this.getCertificado().getCertificado());
			} catch (Exception ex) {
				// Only logged, not flagged, so signing goes on with whatever chain is available.
				SystemLog.log("Não foi possível obter a cadeia de certificados: " + ex.getMessage());
			}
        }
    }

    /**
     * Processa a assinatura de todos os arquivos.
     */
    public final void processaAssinatura() {
        // Files are handled in list order, and each one's input is formatted (true) before signing
        // and its output (false) after.
        for (AssinaturaDigitalArquivo arquivo : this.getArquivos()) {
        	// Realizado a formatação da entrada dos dados para uso pelo assinador
        	if (!AssinaturaDigitalArquivoFormat.doFormatDados(arquivo, this.getFormataDadosEntrada(), true)) {
        		// Stops the whole batch, leaving the remaining files unformatted and unsigned.
        		this.setError(true, "Dados de entrada inválidos para o formato " + this.getFormataDadosEntrada() + ".");
        		return;
        	}

        	this.assina(arquivo);
    		
    		// Interrompe o processamento caso a assinatura de um dos documentos falhe
        	if (this.isError()) {
        		// isError also returns true if an error was recorded before this call; files
        		// already signed keep their formatted output.
        		return;
        	}

        	// Realizando a formatação da saída dos dados para uso pelo usuário
        	AssinaturaDigitalArquivoFormat.doFormatDados(arquivo, this.getFormataDadosSaida(), false);
        }
    }

    public void setAssinado(boolean assinado) {
		// Stored only; within the shown code it is read through the protected field or
		// getAssinado.
		this.assinado = assinado;
	}

    public boolean getAssinado() {
        return this.assinado;
    }
}

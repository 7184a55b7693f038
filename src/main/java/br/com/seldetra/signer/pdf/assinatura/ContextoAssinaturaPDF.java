package br.com.seldetra.signer.pdf.assinatura;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.pdf.util.ConfiguracaoDocumento;
import br.com.seldetra.signer.pdf.util.TipoRestricaoPDF;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the inputs and intermediate state of a PDF signature: per-document settings, signed byte
 * ranges, temporary files, and the contact, location and reason lists.
 */
public class ContextoAssinaturaPDF extends ContextoAssinaturaAbstract {

	private static final long serialVersionUID = 1461819975694468979L;

	/**
	 * Lista de configuração da assinatura PDF.
	 */
	public List<ConfiguracaoDocumento> configuracoesDocumentos = new ArrayList<ConfiguracaoDocumento>();
	
	/**
	 * Lista com arquivos temporarios (File) criados para executar o processo de assinatura. Esses arquivos são apagados
	 * em apagarArquivos().
	 *  
	 */
	public List<File> temporarios = new ArrayList<File>();

	/**
	 * Lista de byte ranges ( Bytes iniciais e finais para realizar o hash do documento ).
	 * 
	 */
	protected List<int[]> ranges = new ArrayList<int[]>();
	
	/**
	 * Data que será utilizado para a assinatura
	 * 
	 */
	public Date data;
	
	/**
	 * TipoRestricao com o nível de bloqueio que assinatura ira realizar para o documento.
	 * 
	 */
	private TipoRestricaoPDF tipoRestricao = TipoRestricaoPDF.NENHUMA_RESTRICAO;
	
	/**
	 * Lista com contato para assinatura.
	 * 
	 */
	public List<String> contatos = new ArrayList<String>();
	
	/**
	 * Lista com locais para assinatura.
	 * 
	 */
	public List<String> locais = new ArrayList<String>();
	
	/**
	 * Lista com razões que serão utilizadas pela assinatura.
	 * 
	 */
	public List<String> razoes = new ArrayList<String>();
	
	/**
	 * Contexto CMS utilizado na assinatura.
	 * 
	 */
	private ContextoAssinaturaCMS contextoCMS;
	
	public ContextoAssinaturaPDF( X509Certificado certificado, Perfil perfil) {
		super( certificado, perfil);
	}

	/**
	 * Função que retorna a configuração documento de acordo com o index passado,
	 * ou null se não houver configuração nessa posição.
	 * 
	 * @param index posição na lista de configuração do documento a ser retornado.
	 */
	public ConfiguracaoDocumento getConfiguracaoDocumento( int index ) {
		// Any index at or past the end returns null instead of throwing.
		if ( index < configuracoesDocumentos.size()) {
			return configuracoesDocumentos.get( index );
		}

		return null;
	}
	
	/**
	 * Função que retorna a quantidade de configurações de documentos que será assinatura.
	 * 
	 * @return quantidade de documentos que será assinatura.
	 */
	public int getQuantidadeConfiguracoesDocumentos() {
		return this.configuracoesDocumentos.size();
	}
	
	/**
	 * Função que recebe a configuração dos documentos que será assinatura.
	 * 
	 * @param configuracoesDocumentos lista com as configurações do documento.
	 */
	public void setConfiguracoesDocumentos(List<ConfiguracaoDocumento> configuracoesDocumentos) {
		// A null list is ignored. Otherwise the caller's list is kept by reference, so later add
		// calls also change it.
		if (configuracoesDocumentos != null) {
			this.configuracoesDocumentos = configuracoesDocumentos;
		}
	}

	/**
	 * Função que adiciona uma configuração de documento a lista de documentos que será assinados.
	 * 	
	 * @param configuracaoDocumentoPDF configuração do documento.
	 * 
	 */
	public void addConfiguracaoDocumento( ConfiguracaoDocumento configuracaoDocumentoPDF ) {
		this.configuracoesDocumentos.add( configuracaoDocumentoPDF );
	}

	/**
	 * Função que retorna a restrição para a assinatura do documento
	 *  
	 * @return restrição para a assinatura do documento
	 */
	public TipoRestricaoPDF getTipoRestricao() {
		return tipoRestricao;
	}

	/**
	 * Função recebe o tipoRestrição que a assinatura irá realizar nos documentos.
	 * @param tipoRestricao receber o tipoRestricao que a assinatura irá
	 * realizar nos documentos.
	 */
	public void setTipoRestricao( TipoRestricaoPDF tipoRestricao ) {
		// Null keeps the current value, which is NENHUMA_RESTRICAO until a value is set.
		if ( tipoRestricao != null) {
			this.tipoRestricao = tipoRestricao;
		}
	}
	
	public int getQuantidadeContatos() {
		return this.contatos.size();
	}
	
	/**
	 * An index past the end returns "", so with two contacts getContato(2) gives "".
	 */
	public String getContato( int index ) {
		if (index < this.contatos.size() ) {
			return this.contatos.get( index );
		}
		
		return "";
	}
	
	/**
	 * Null is ignored. A non-null list replaces the current one by reference.
	 */
	public void setContatos( List<String> contatos ) {
		if (contatos != null ) {
			this.contatos = contatos;
		}
	}
	
	public void addContato( String contato ) {
		this.contatos.add( contato );
	}


	public int getQuantidadeLocais() {
		return this.locais.size();
	}
	
	/**
	 * An index past the end returns "" instead of throwing.
	 */
	public String getLocal( int index ) {
		if (index < this.locais.size() ) {
			return this.locais.get( index );
		}
		
		return "";
	}
	
	public void setLocais( List<String> locais ) {
		if (locais != null ) {
			this.locais = locais;
		}
	}
	
	public void addLocal( String local ) {
		this.locais.add( local );
	}

	
	public int getQuantidadeRazoes() {
		return this.razoes.size();
	}
	
	/**
	 * An index past the end returns "" instead of throwing.
	 */
	public String getRazao( int index ) {
		if (index < this.razoes.size() ) {
			return this.razoes.get( index );
		}
		
		return "";
	}
	
	public void setRazoes( List<String> razoes ) {
		if (razoes != null ) {
			this.razoes = razoes;
		}
	}
	
	public void addRazao( String razao ) {
		this.razoes.add( razao );
	}

	/**
	 * Função que retorna o contexto do CMS.
	 * @return contextoCMS com o contexto do CMS.
	 */
	public ContextoAssinaturaCMS getContextoCMS() {
		return contextoCMS;
	}

	/**
	 * Função que recebe um contextoCMS.
	 * @param contextoCMS recebido.
	 */
	public void setContextoCMS( ContextoAssinaturaCMS contextoCMS ) {
		// Null keeps the CMS context already set, so it cannot be cleared through this setter.
		if ( contextoCMS != null ) {
			this.contextoCMS = contextoCMS;
		}
	}

	/**
	 * Função que retorna o arquivo de acordo com a posição recebida no index.
	 * @param index referente a posição na lista de arquivos temporarios.
	 * @return Arquivo selecionado de acordo com index, ou null.
	 */
	public File getTemporario( int index ) {
		if ( index < this.temporarios.size() ) {
			return this.temporarios.get( index );
		}

		return null;
	}

	/**
	 * Função que retorna a quantidade de arquivos temporarios.
	 * @return quantidade de arquivos temporarios.
	 */
	public int getQuantidadeTemporarios() {
		return this.temporarios.size();
	}

	/**
	 * Função que adiciona os arquivos não nulos da lista aos arquivos temporarios.
	 * @param temporarios arquivos a serem adicionados na lista
	 *                    de arquivos temporarios.
	 */
	public void setTemporarios( List<File> temporarios ) {
		if ( temporarios != null) {
			for (File arquivo : temporarios) {
				addTemporario(arquivo);
			}
		}
	}

	/**
	 * Função que adiciona um arquivo aos arquivos temporarios, se não for null.
	 * @param file arquivo temporario.
	 */
	public void addTemporario( File file ) {
		// Nulls are dropped, so apagarArquivos never sees a null file.
		if ( file != null) {
			this.temporarios.add( file );
		}
	}

	/**
	 * Função que retorna o byte range da posição informada, ou um array vazio.
	 * @param index posição na lista de ranges assinados.
	 */
	public int[] getRange( int index ) {
		// An index past the end returns an empty array, not null.
		if ( index < ranges.size() ) {
			return ranges.get( index );
		}

		return new int[0];
	}

	/**
	 * Função que adiciona byte ranges as lista de ranges assinados.
	 * @param ranges referente a os bytes iniciais e finais para realizar o hash do documento.
	 */
	public void setRanges( List<int[]> ranges ) {
		if ( ranges != null ) {
			for (int[] byteRange : ranges) {
				addRange(byteRange);
			}
		}
	}

	/**
	 * Função que adiciona o byte range na lista de ranges assinados
	 * @param range referente a os bytes iniciais e finais para realizar o hash do documento.
	 */
	public void addRange( int[] range ) {
		if ( range != null ) {
			this.ranges.add( range );
		}
	}

	/**
	 * Função que retorna a quantidade de ranges assinados
	 * @return quantidade de ranges assinados
	 */
	public int getQuantidadeRanges() {
		return ranges.size();
	}
	
	@Override
	public List<FileHandlerOutputStream> getConteudos() {
		return super.getConteudos();
	}
	
	@Override
	protected List<byte[]> getBlocoDeAssinaturas() {
		return super.getBlocoDeAssinaturas();
	}

    @Override
    public void apagarArquivos()
    {
        // The base cleanup runs first, then the image handlers are closed before the temporary
        // files are deleted.
        super.apagarArquivos();
        ConfiguracaoDocumento configuracaoDocumento;
        File file;
        for (ConfiguracaoDocumento cfgDocumento : this.configuracoesDocumentos)
        {
            configuracaoDocumento = cfgDocumento;
            // Both the image configuration and its handler may be absent. Each is checked before
            // closeQuietly is called.
            if ((configuracaoDocumento.getConfiguracaoImagemAssinatura() != null) && (configuracaoDocumento.getConfiguracaoImagemAssinatura().getImagemAsFileHandler() != null)) {
                configuracaoDocumento.getConfiguracaoImagemAssinatura().getImagemAsFileHandler().closeQuietly();
            }
            if ((configuracaoDocumento.getConfiguracaoImagemPDF() != null) && (configuracaoDocumento.getConfiguracaoImagemPDF().getImagemAsFileHandler() != null)) {
                configuracaoDocumento.getConfiguracaoImagemPDF().getImagemAsFileHandler().closeQuietly();
            }
        }
        for (File temporario : this.temporarios)
        {
            file = temporario;
            // A file that cannot be deleted now is scheduled for deletion when the JVM exits.
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }
	
	@Override
	public String getPrefixo() {
		return "bry-pdf-";
	}
}

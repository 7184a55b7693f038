package br.com.seldetra.signer.cms.assinatura;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Classe de ContextoAssinaturaCMS, essa classe herda de ContextoAssinaturaAbstract
 * e acrescenta as propriedades usadas na assinatura CMS.</p>
 *
 */
public class ContextoAssinaturaCMS
	extends ContextoAssinaturaAbstract
{
	/**
	 * Replaced by reference in setAtributosAssinados, so that list is shared with the caller.
	 */
	private List<byte[]> signedAttributes = new ArrayList<byte[]>(); // atributos assinados

	private List<FileHandlerOutputStream> originalDocuments = new ArrayList<FileHandlerOutputStream>(); // dados originais
	private boolean attached = true; // define se a assinatura inclui o documento ou não
	
	/**
	 * Filled only through addHash, so null hashes never enter; setHashes copies entries instead of
	 * keeping the caller's list.
	 */
	private final List<byte[]> hashes = new ArrayList<byte[]>(); // hashes dos documentos
	/**
	 * File names and informations are replaced by reference in their setters, and their add
	 * methods accept null.
	 */
	private List<String> fileNames = new ArrayList<String>();	// eventual nome dos documentos
	private List<String> informations = new ArrayList<String>(); // informações sobre o documento assinado
	
	/**
	 * <p>Construtor da Classe "ContextoAssinaturaCMS". Responsável por criar a classe passando parâmetros necessários.</p>
	 * 
	 * @param certificado
	 * <p>Tipo {@linkplain X509Certificado}.
	 * <p>Certificado utilizado no processo de assinatura. 
	 * 
	 * @param perfil
	 * <p>Tipo {@linkplain Perfil}.
	 * <p>Perfil da assinatura.
	 */
	public ContextoAssinaturaCMS(final X509Certificado certificado, final Perfil perfil)
	{
		super(certificado, perfil);
	}
	
	public boolean isAttached()
	{
		return attached;
	}

	public void setAttached(boolean attached)
	{
		this.attached = attached;
	}

	/**
	 * @return the hashList
	 */
	private List<byte[]> getHashList()
	{
		return hashes;
	}
	
	public byte[] getHash(int position)
	{
		// A position past the end gives null instead of throwing; a negative position still throws
		// from the list.
		return position < hashes.size() ? hashes.get(position) : null;
	}
	
	public int getQuantidadeDeHashes()
	{
		return hashes.size();
	}

	/**
	 * @param hashes the hashes to set
	 */
	public void setHashes(List<byte[]> hashes)
	{
		// null keeps the current hashes, and an empty list clears them. Null entries are skipped,
		// so the count can be smaller than the list given.
		if(hashes != null)
		{
			this.hashes.clear();
			for(byte[] hash : hashes) this.addHash(hash);
		}
	}

	/**
	 * @param hash the hashes to add
	 */
	public void addHash(byte[] hash)
	{
		if(hash != null)
		{
			this.hashes.add(hash);
		}
	}

	/**
	 * @return the nomesDosArquivos
	 */
	private List<String> getFileNames()
	{
		return fileNames;
	}

	public String getNomeDoArquivo(final int posicao)
	{
		return posicao < this.fileNames.size() ? this.fileNames.get(posicao) : null;
	}
	
	public int getQuantidadeDeNomesDosArquivos()
	{
		return this.fileNames.size();
	}

	/**
	 * @param nomesDosArquivos the nomesDosArquivos to set
	 */
	public void setNomesDosArquivos(List<String> nomesDosArquivos)
	{
		// The caller's list is kept by reference, so later changes on either side are shared; null
		// keeps the current list.
		if(nomesDosArquivos != null)
		{
			this.fileNames = nomesDosArquivos;
		}
	}

	public void addNomeDoArquivo(String nomeDoArquivo)
	{
		this.fileNames.add(nomeDoArquivo);
	}

	/**
	 * @return the informacoes
	 */
	private List<String> getInformationList()
	{
		return informations;
	}

	public String getInformacao(final int position)
	{
		return position < this.informations.size() ? this.informations.get(position) : null;
	}
	
	public int getQuantidadeDeInformacoes()
	{
		return this.informations.size();
	}
	
	/**
	 * @param informacoes the informacoes to set
	 */
	public void setInformacoes(List<String> informacoes)
	{
		if(informacoes != null)
		{
			this.informations = informacoes;
		}
	}
	
	public void addInformacao(final String informacao)
	{
		this.informations.add(informacao);
	}


	/**
	 * <p>
	 * Obtem o documento original a ser assinado de acordo com a órdem de adição.
	 * </p>
	 * 
	 * @param posicao
	 *            entre 0 e o número de documento - 1
	 * 
	 * @return FileHandlerOutputStream documento na posição passada por parâmetro ou null
	 *         caso não encontrado.
	 */
	public FileHandlerOutputStream getDocumentoOriginal(final int posicao)
	{
		return posicao < this.originalDocuments.size() ? this.originalDocuments.get(posicao) : null;
	}

	/**
	 * <p>Quantidade de documentos originais adicionados ao contexto</p>
	 * 
	 * @return
	 *  Número de documentos originais adicionados ao contexto.
	 * 
	 */
	public int getQuantidadeDocumentosOriginais()
	{
		return this.originalDocuments.size();
	}

	/**
	 * <p>Adiciona uma lista de conteúdos originais para a ser assinada.</p>
	 *
	 * @param conteudos
	 */
	public void setDocumentosOriginais(List<FileHandlerOutputStream> conteudos)
	{
		// null keeps the current documents. Null entries are skipped, so positions can differ from
		// the list given.
		if(conteudos != null)
		{
			this.originalDocuments.clear();
			for (FileHandlerOutputStream conteudo : conteudos)
			{
				this.addDocumentoOriginal(conteudo);
			}
		}
	}
	
	/**
	 * <p>Adiciona um conteúdo original para a ser assinada.</p>
	 *
	 * @param conteudo
	 */
	public void addDocumentoOriginal(FileHandlerOutputStream conteudo)
	{
		if(conteudo != null)
		{
			this.originalDocuments.add(conteudo);
		}
	}
	
	/**
	 * <p>Adiciona um conteúdo original para a ser assinada.</p>
	 *
	 * @param conteudo
	 */
	public void addDocumentoOriginal(InputStream conteudo) throws ExcecaoCMS
	{
		if(conteudo != null)
		{
			try
				{
					// The stream is copied into a file handler named with getPrefixo, then closed
					// here. The caller must not read it afterwards. If close fails, the handler
					// has already been added.
					this.originalDocuments.add(UteisIO.getFileHandlerOutputStream(this.getPrefixo(), conteudo));
					conteudo.close();
				}
				catch (Exception e)
				{
					try { conteudo.close(); } catch (Exception ignorada) { }
					throw new ExcecaoCMS("excecao.signer.criacao.fileHandler", e);
				}
		}
	}

	/**
	 * <p>
	 * Adiciona um bloco de atributos assinados do PKCS#7 de acordo com a ordem
	 * de adição.
	 * </p>
	 * 
	 * @param atributos
	 *            Lista de atributos resultados do processo de construção de
	 *            uma assinatura PKCS#7.
	 */
	public void addAtributoAssinado(byte[] atributos)
	{
		// No null check. The order of calls sets each block's position, which getAtributoAssinado
		// uses.
		this.signedAttributes.add(atributos);
	}

	/**
	 * <p>
	 * Obtem um bloco de atributos assinados do PKCS#7.
	 * </p>
	 * 
	 * @param posicao
	 * 			Posição dentro da lista de atributos assinados.
	 * 			
	 * @return byte[] Lista de atributos resultados do processo de construção de
	 *         uma assinatura PKCS#7 na posição ou {@code null} caso a posição
	 *         não exista na lista de atributos.
	 */
	public byte[] getAtributoAssinado(int posicao)
	{
		// A position past the end gives null; a negative position throws.
		return posicao < this.signedAttributes.size() ? this.signedAttributes.get(posicao) : null;
	}

	/**
	 * <p>
	 * Define a lista de atributos assinados considerando que a ordem de chamada
	 * também define a ordem do conteúdo a ser assinado, logo podem substituir
	 * objetos anteriores.
	 * </p>
	 * 
	 * @param atributos
	 *            Lista de atributos resultados do processo de construção de
	 *            uma assinatura PKCS#7.
	 */
	public void setAtributosAssinados(List<byte[]> atributos)
	{
		if(atributos != null)
		{
			this.signedAttributes = atributos;
		}
	}

	/**
	 * <p>
	 * Retorna a lista de atributos assinados considerando que a ordem de adição
	 * também define a ordem do conteúdo a ser assinado, logo podem substituir
	 * objetos anteriores.
	 * </p>
	 * 
	 * @return List<byte[]> Retorna a lista de atributos assinados.
	 */
	public List<byte[]> getAtributosAssinados()
	{
		return signedAttributes;
	}

	/**
	 * <p>
	 * Retorna o bloco de conteúdos.
	 * </p>
	 *
	 * @return List<FileHandlerOutputStream> Lista de handlers dos conteúdo
	 */
	@Override
	protected List<FileHandlerOutputStream> getConteudos()
	{
		return super.getConteudos();
	}

	@Override
	protected List<byte[]> getBlocoDeAssinaturas()
	{
		return super.getBlocoDeAssinaturas();
	}

	/**
	 * <p>
	 * O metodo apagarArquivos() limpa as listas do contexto, fechando
	 * os documentos originais.
	 * </p>
	 */
	@Override
	public void apagarArquivos()
	{
		// The superclass cleanup runs first. Lists set by reference are cleared in place, so the
		// lists a caller passed in are emptied too.
		super.apagarArquivos();

		this.signedAttributes.clear();
		// Every original document is closed before the list is cleared, so no handler is dropped
		// while still open.
		for(FileHandlerOutputStream conteudo : this.originalDocuments)
		{
			conteudo.closeQuietly();
		}
		this.originalDocuments.clear();
		this.hashes.clear();
		this.fileNames.clear();
		this.informations.clear();
	}

	@Override
	public String getPrefixo()
	{
		// Prefix for the file handlers that addDocumentoOriginal creates from streams.
		return "bry-cms-";
	}
	
}

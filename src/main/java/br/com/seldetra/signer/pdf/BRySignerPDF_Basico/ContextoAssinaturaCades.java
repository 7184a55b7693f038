package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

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
 * Contexto da assinatura CADES.
 * Contem as informacoes necessarias para a construcao de assinaturas CADES
 */
public class ContextoAssinaturaCades extends ContextoAssinaturaAbstract
{
	/**
	 * Kept separate from assinaturas. adicionarBlocoAssinatura stores entries exactly as given,
	 * including null.
	 */
	private List<byte[]> blocosAssinatura = new ArrayList<byte[]>();

	public List<FileHandlerOutputStream> conteudos = new ArrayList<FileHandlerOutputStream>();

	/**
	 * True by default.
	 */
	public boolean ativo = true;

	private final List<byte[]> assinaturas = new ArrayList<byte[]>();

	public List<String> oidsObrigatorios = new ArrayList<String>();

	public List<String> oidsOpcionais = new ArrayList<String>();

	/**
	 * Contrutor da classe ContextoAssinaturaCades
	 * @param certificado Certificado a ser utilizado na assinatura
	 * @param perfil Perfil desejado
	 */
	public ContextoAssinaturaCades(X509Certificado certificado, Perfil perfil)
	{
		super(certificado, perfil);
	}

	/**Retorna verdadeiro caso o contexto esteja ativo.
	 * @return estado do contexto
	 */
	@SuppressWarnings("unused")
	private boolean getAtivo()
	{
		return ativo;
	}

	/**
	 * Define se o contexto esta ativo.
	 * @param ativo Estado do contexto
	 */
	private void setAtivo(boolean ativo)
	{
		this.ativo = ativo;
	}

	@SuppressWarnings("unused")
	private List<byte[]> getAssinaturas()
	{
		return assinaturas;
	}

	/**
	 * Retorna a assinatura contida no indice passado como parametro
	 * @param indice Indice da assinatura desejada
	 * @return A assinatura no indice indicado
	 */
	public final byte[] getAssinatura(int indice)
	{
		// An index at or past the end returns null. A negative index reaches List.get and throws
		// IndexOutOfBoundsException. The other indexed getters follow the same rule.
		if (indice < assinaturas.size())
			return assinaturas.get(indice);

		return null;
	}

	/**
	 * Retorna a quantidade de assinaturas geradas
	 * @return Quantidade de assinaturas
	 */
	public final int getNumAssinaturas()
	{
		return assinaturas.size();
	}

	/**
	 * Substitui as assinaturas do contexto pela lista informada.
	 * @param assinaturas Assinaturas
	 */
	public final void setAssinaturas(List<byte[]> assinaturas)
	{
		// A null list leaves the current signatures untouched. Entries are copied one by one, and
		// nulls are dropped by adicionarAssinatura.
		if (assinaturas != null)
		{
			this.assinaturas.clear();
			for (byte[] assinatura: assinaturas)
				this.adicionarAssinatura(assinatura);
		}
	}

	/**
	 * Adiciona uma assinatura ao contexto
	 * @param assinatura Assinatura
	 */
	public final void adicionarAssinatura(byte[] assinatura)
	{
		// Null is ignored, so getNumAssinaturas counts only non-null signatures.
		if (assinatura != null)
				this.assinaturas.add(assinatura);
	}


	@SuppressWarnings("unused")
	private List<String> getOidsObrigatorios()
	{
		return oidsObrigatorios;
	}

	/**
	 * Retorna o oid obrigatorio contido na posicao passada como parametro
	 * @return Oid obrigatorio contido na posicao indicada
	 */
	public final String getOidObrigatorio(int posicao)
	{
		if (posicao < oidsObrigatorios.size())
			return oidsObrigatorios.get(posicao);

		return null;
	}

	/**
	 * Retorna a quantidade de oids obrigatorios
	 * @return Quantidade de oids obrigatorios
	 */
	public final int getNumOidsObrigatorios()
	{
		return oidsObrigatorios.size();
	}

	/**
	 * Define a lista de oids obrigatorios
	 * @param oids Lista de oids
	 */
	private void setOidsObrigatorios(List<String> oids)
	{
		// The given list itself is stored, not copied. Later changes by the caller show up here,
		// and apagarArquivos clears it.
		this.oidsObrigatorios = oids;
	}

	/**
	 * Adiciona um oid obrigatorio ao contexto
	 * @param oid Oid obrigatorio
	 */
	private void adicionarOidObrigatorio(String oid)
	{
		this.oidsObrigatorios.add(oid);
	}


	/**
	 * Retorna os oids opcionais
	 * @return Os oids opcionais
	 */
	@SuppressWarnings("unused")
	private List<String> getOidsOpcionais()
	{
		return oidsOpcionais;
	}

	/**
	 * Retorna o oid opcional contido na posicao passada como parametro
	 * @return Oid opcional contido na posicao indicada
	 */
	public final String getOidOpcional(int posicao)
	{
		if (posicao < oidsOpcionais.size())
			return oidsOpcionais.get(posicao);

		return null;
	}

	/**
	 * Retorna a quantidade de oids opcionais
	 * @return Quantidade de os oids opcionais
	 */
	public final int getNumOidsOpcionais()
	{
		return oidsOpcionais.size();
	}

	/**
	 * Define a lista de oids opcionais
	 * @param oids Lista de oids
	 */
	private void setOidsOpcionais(List<String> oids)
	{
		// The given list itself is stored, not copied. Later changes by the caller show up here,
		// and apagarArquivos clears it.
		this.oidsOpcionais = oids;
	}

	/**
	 * Adiciona um oid opcional
	 * @param oid O oid opcional
	 */
	private void adicionarOidOpcional(String oid)
	{
		this.oidsOpcionais.add(oid);
	}

	/**
	 * Retorna o FileHandlerOutputStream contido na posicao passada como parametro
	 * @param posicao Posicao do FileHandlerOutputStream
	 * @return O FileHandlerOutputStream
	 */
	public final FileHandlerOutputStream getConteudo2(int posicao)
	{
		if (posicao < conteudos.size())
			return conteudos.get(posicao);

		return null;
	}

	/**
	 * Retorna a quantidade de FileHandlerOutputStream
	 * @return Numero de FileHandlerOutputStream
	 */
	public final int getNumConteudos()
	{
		return conteudos.size();
	}

	/**
	 * Define a lista de FileHandlerOutputStream
	 * @param lstConteudos Lista de FileHandlerOutputStream
	 */
	public final void setConteudos2(List<FileHandlerOutputStream> lstConteudos)
	{
		// Existing entries are cleared first. A null list then throws NullPointerException with
		// the context already emptied. Null entries are skipped.
		conteudos.clear();
		for(FileHandlerOutputStream fho : lstConteudos)
			adicionarConteudo(fho);
	}

	/**
	 * Adiciona um FileHandlerOutputStream
	 * @param conteudo O FileHandlerOutputStream
	 */
	public final void adicionarConteudo(FileHandlerOutputStream conteudo)
	{
		if (conteudo != null)
			conteudos.add(conteudo);
	}

	/**
	 * Adiciona um conteudo ao contexto
	 * @param conteudo Conteudo a ser adicionado
	 * @throws ExcecaoCMS Lancado caso o ocorra um problema ao criar o FileHandlerOutputStream a partir do InputStream passado.
	 */
	private void adicionarConteudoStream(InputStream conteudo) throws ExcecaoCMS
	{
		if (conteudo != null)
		{
			try
			{
				// The stream is copied into a file handler named with getPrefixo and is closed
				// only after the copy succeeds. Any failure becomes an ExcecaoCMS with the
				// fileHandler key.
				FileHandlerOutputStream fho = UteisIO.getFileHandlerOutputStream(getPrefixo(), conteudo);
				conteudos.add(fho);
				conteudo.close();
			}
			catch(Exception e)
			{
				throw new ExcecaoCMS("excecao.signer.criacao.fileHandler", e);
			}
		}
	}

	/**
	 * Adiciona um bloco de assinatura
	 * @param bloco Assinatura
	 */
	public final void adicionarBlocoAssinatura(byte[] bloco)
	{
		// Unlike adicionarAssinatura, this method stores null as well.
		blocosAssinatura.add(bloco);
	}

	/**
	 * Retorna um bloco de assinatura contido na posicao passada como parametro
	 * @param posicao A posicao do bloco de assinatura
	 * @return O bloco de assinatura na posicao indicada
	 */
	public final byte[] getBlocoAssinatura(int posicao)
	{
		if (posicao < blocosAssinatura.size())
			return blocosAssinatura.get(posicao);
		return null;
	}

	/**
	 * Define a lista de blocos de assinatura
	 * @param blocos A lista de blocos
	 */
	@SuppressWarnings("unused")
	private void setBlocosAssinatura(List<byte[]> blocos)
	{
		this.blocosAssinatura = blocos;
	}

	/**
	 * Retorna a lista de blocos de assinatura
	 * @return A lista de blocos
	 */
	@SuppressWarnings("unused")
	private List<byte[]> getBlocosAssinatura()
	{
		return this.blocosAssinatura;
	}



	@Override
	protected List<FileHandlerOutputStream> getConteudos()
	{
		// Delegates to the superclass; the conteudos field of this class is not consulted.
		return super.getConteudos();
	}

	@Override
	protected List<byte[]> getBlocoDeAssinaturas()
	{
		return super.getBlocoDeAssinaturas();
	}

	/**
	 * Apaga todas as informacoes do contexto
	 */
	@Override
	public void apagarArquivos()
	{
		// Superclass cleanup runs first. Each content stream is closed quietly before the list is
		// cleared, so close errors do not stop the reset.
		super.apagarArquivos();
		blocosAssinatura.clear();
		for(FileHandlerOutputStream fho : conteudos)
			fho.closeQuietly();

		conteudos.clear();
		assinaturas.clear();
		oidsObrigatorios.clear();
		oidsOpcionais.clear();
	}

	@Override
	public String getPrefixo()
	{
		// Prefix that adicionarConteudoStream passes to UteisIO when creating file handlers.
		return "assinador-cms-";
	}
}

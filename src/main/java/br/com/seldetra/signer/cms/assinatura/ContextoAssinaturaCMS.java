/*
 * Holds the per-document state of one CMS signing run: hashes, file names, comments, signed
 * attributes and original documents. Each is kept in a list where index i belongs to document i,
 * and the attribute generators read these lists through their position. Attached mode is the
 * default. The original documents are file handlers that are not serialized: readObject recreates
 * their list empty, and apagarArquivos closes them and empties every list.
 */
package br.com.seldetra.signer.cms.assinatura;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class ContextoAssinaturaCMS extends ContextoAssinaturaAbstract {

	private static final long serialVersionUID = -8996177445269380251L;

	/**
	 * Lista ordenada com os atributos assinados por posicao.
	 */
	protected List<byte[]> atributosAssinados;

	/**
	 * Lista<FileHandlerOutputStream> ordenada com os documentos.
	 */
	protected transient List<FileHandlerOutputStream> documentosOriginais;

	/**
	 * Indica envelopada ou desenvolvida.
	 */
	private boolean attached;

	/**
	 * Lista<byte[]> ordenada com hashes por posicao.
	 */
	private final List<byte[]> hashesDosDocumentos;

	/**
	 * Lista<String> ordenada com nome dos documentos por posicao
	 */
	private List<String> nomesDosArquivos;

	/**
	 * Lista<String> ordenada com os comentários por posicao.
	 */
	private List<String> informacoes;

	public ContextoAssinaturaCMS(X509Certificado certificado, Perfil perfilPolitica) {
		super(certificado, perfilPolitica);
		this.atributosAssinados = new ArrayList<byte[]>();
		this.documentosOriginais = new ArrayList<FileHandlerOutputStream>();
		this.attached = true;
		this.hashesDosDocumentos = new ArrayList<byte[]>();
		this.nomesDosArquivos = new ArrayList<String>();
		this.informacoes = new ArrayList<String>();
	}

	/**
	 * documentosOriginais is transient, so it would be null after deserialization. It is replaced
	 * by an empty list so that the getters and apagarArquivos keep working.
	 */
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.documentosOriginais = new ArrayList<FileHandlerOutputStream>();
	}

	public boolean isAttached() {
		return attached;
	}

	public void setAttached(final boolean attached) {
		this.attached = attached;
	}

	protected List<byte[]> getHashes() {
		return hashesDosDocumentos;
	}

	/**
	 * Only the upper bound is checked: a position past the end returns null, while a negative one
	 * reaches List.get and throws IndexOutOfBoundsException. The other positional getters behave
	 * the same way.
	 */
	public byte[] getHash(final int posicao) {
		if (posicao < hashesDosDocumentos.size()) {
			return this.hashesDosDocumentos.get(posicao);
		}
		return null;
	}

	public int getQuantidadeDeHashes() {
		return this.hashesDosDocumentos.size();
	}

	/**
	 * Copies into the existing final list through addHash, so null entries are dropped and the
	 * hashes after them move down one position. A null list leaves the current hashes untouched.
	 */
	public void setHashes(final List<byte[]> hashes) {
		if (hashes != null) {
			this.hashesDosDocumentos.clear();
			for (final byte[] hash : hashes) {
				addHash(hash);
			}
		}
	}

	public void addHash(final byte[] hash) {
		if (hash != null) {
			this.hashesDosDocumentos.add(hash);
		}
	}

	protected List<String> getNomesDosArquivos() {
		return nomesDosArquivos;
	}

	public String getNomeDoArquivo(final int posicao) {
		if (posicao < nomesDosArquivos.size()) {
			return this.nomesDosArquivos.get(posicao);
		}
		return null;
	}

	public int getQuantidadeDeNomesDosArquivos() {
		return this.nomesDosArquivos.size();
	}

	/**
	 * Unlike setHashes, this keeps the caller's list itself, so later additions go into that list.
	 * Null is ignored. setInformacoes and setAtributosAssinados work the same way.
	 */
	public void setNomesDosArquivos(final List<String> nomesDosArquivos) {
		if (nomesDosArquivos != null) {
			this.nomesDosArquivos = nomesDosArquivos;
		}
	}

	/**
	 * Null names are accepted here, and getNomeDoArquivo then returns null for that position.
	 */
	public void addNomeDoArquivo(final String nome) {
		this.nomesDosArquivos.add(nome);
	}

	protected List<String> getInformacoes() {
		return informacoes;
	}

	public String getInformacao(final int posicao) {
		if (posicao < informacoes.size()) {
			return this.informacoes.get(posicao);
		}
		return null;
	}

	public int getQuantidadeDeInformacoes() {
		return informacoes.size();
	}

	public void setInformacoes(final List<String> informacoes) {
		if (informacoes != null) {
			this.informacoes = informacoes;
		}

	}

	public void addInformacao(final String informacao) {
		this.informacoes.add(informacao);
	}

	public FileHandlerOutputStream getDocumentoOriginal(final int posicao) {
		if (posicao < documentosOriginais.size()) {
			return this.documentosOriginais.get(posicao);
		}
		return null;
	}

	public int getQuantidadeDocumentosOriginais() {
		return this.documentosOriginais.size();
	}

	public void setDocumentosOriginais(final List<FileHandlerOutputStream> arquivosReferenciados) {
		if (arquivosReferenciados != null) {
			this.documentosOriginais.clear();
			for (final FileHandlerOutputStream arquivoDeReferenciados : arquivosReferenciados) {
				addDocumentoOriginal(arquivoDeReferenciados);
			}
		}
	}

	public void addDocumentoOriginal(final FileHandlerOutputStream arquivoReferenciado) {
		if (arquivoReferenciado != null) {
			this.documentosOriginais.add(arquivoReferenciado);
		}
	}

	/**
	 * The stream is closed whether or not the handler is built. Any failure becomes an ExcecaoCMS
	 * with the criacao.fileHandler key, and a null stream adds nothing.
	 */
	public void addDocumentoOriginal(final InputStream inputStream) throws ExcecaoCMS {
		if (inputStream != null) {
			try {
				FileHandlerOutputStream foh = UteisIO.getFileHandlerOutputStream(getPrefixo(), inputStream);
				this.documentosOriginais.add(foh);
				inputStream.close();
			} catch (final Exception exception) {
				try { inputStream.close(); } catch (Exception ignorada) { }
				throw new ExcecaoCMS("excecao.signer.criacao.fileHandler", exception);
			}
		}
	}

	public void addAtributoAssinado(final byte[] atributo) {
		this.atributosAssinados.add(atributo);
	}

	public byte[] getAtributoAssinado(final int posicao) {
		if (posicao < atributosAssinados.size()) {
			return this.atributosAssinados.get(posicao);
		}
		return null;
	}

	public void setAtributosAssinados(List<byte[]> atributosAssinados) {
		if (atributosAssinados != null) {
			this.atributosAssinados = atributosAssinados;
		}
	}

	public List<byte[]> getAtributosAssinados() {
		return atributosAssinados;
	}

	/**
	 * Redeclaring these protected methods here gives classes in this package access to them.
	 */
	protected List<FileHandlerOutputStream> getConteudos() {
		return super.getConteudos();
	}

	protected List<byte[]> getBlocoDeAssinaturas() {
		return super.getBlocoDeAssinaturas();
	}

	/**
	 * Runs the superclass cleanup first, then closes each original-document handler quietly before
	 * clearing all the lists.
	 */
	@Override
	public void apagarArquivos() {
		super.apagarArquivos();
		this.atributosAssinados.clear();
		for (FileHandlerOutputStream foh : documentosOriginais) {
			foh.closeQuietly();
		}
		this.documentosOriginais.clear();
		this.hashesDosDocumentos.clear();
		this.nomesDosArquivos.clear();
		this.informacoes.clear();
	}

	/**
	 * Prefix passed to UteisIO when a handler is created from an input stream.
	 */
	public String getPrefixo() {
		return "bry-cms-";
	}
}

/*
 * Carries what one PDF signing run needs beyond the base context: per-document configurations,
 * contact, location and reason texts, byte ranges, temporary files, a restriction type and an
 * optional CMS context. Index getters are lenient: an index at or past the end yields null, an
 * empty string or an empty array instead of throwing, though a negative index still reaches
 * List.get and throws. Setters ignore null; some replace the list while others append to it.
 * apagarArquivos releases image handles and temporary files once the run is over.
 */
package br.com.seldetra.signer.pdf.assinatura;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ContextoAssinaturaCades;
import br.com.seldetra.signer.pdf.util.ConfiguracaoDocumento;
import br.com.seldetra.signer.pdf.util.TipoRestricaoPDF;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Define os parâmetros que serão usados para assinar um documento PDF.
 */
public class ContextoAssinaturaPDF extends ContextoAssinaturaAbstract {

	/** Configurações a serem utilizadas durante a assinatura do documento. */
	public List<ConfiguracaoDocumento> configuracoes = new ArrayList<ConfiguracaoDocumento>();
	/* Arquivos temporários referentes a este contexto. */
	public List<File> temporarios = new ArrayList<File>();
	/** Indica o range de bytes definidor da assinatura */
	private List<int[]> ranges = new ArrayList<int[]>();
	/** Data da assinatura. */
	public Date data;
	/**
	 * Defaults to no restriction, and setTipoRestricao ignores null, so this field is never null.
	 */
	private TipoRestricaoPDF tipoRestricao = TipoRestricaoPDF.NENHUMA_RESTRICAO;

	public List<String> contatos = new ArrayList<String>();
	public List<String> locais = new ArrayList<String>();
	public List<String> razoes = new ArrayList<String>();
	private ContextoAssinaturaCades contextoCMS;

	/**
	 * Construtor.
	 * 
	 * @param certificado - Certificado digital do assinante.
	 * 
	 * @param perfil      - Perfil que indica o padrão da assinatura.
	 */
	public ContextoAssinaturaPDF(final X509Certificado certificado, final Perfil perfil) {
		super(certificado, perfil);
	}

	/**
	 * Returns null for an index past the last configuration, e.g. index 2 when two configurations
	 * exist.
	 */
	public ConfiguracaoDocumento getConfiguracaoDocumento(final int index) {
		if (index < this.configuracoes.size()) {
			return this.configuracoes.get(index);
		}

		return null;
	}

	public int getQuantidadeConfiguracoesDocumentos() {
		return this.configuracoes.size();
	}

	/**
	 * Stores the caller's list itself, so later changes made on either side are shared; null keeps
	 * the current list.
	 */
	public void setConfiguracoesDocumentos(final List<ConfiguracaoDocumento> configuracoes) {
		if (configuracoes != null) {
			this.configuracoes = configuracoes;
		}
	}

	public void addConfiguracaoDocumento(final ConfiguracaoDocumento configuracao) {
		this.configuracoes.add(configuracao);
	}

	public TipoRestricaoPDF getTipoRestricao() {
		return this.tipoRestricao;
	}

	public void setTipoRestricao(final TipoRestricaoPDF tipoRestricao) {
		if (tipoRestricao != null) {
			this.tipoRestricao = tipoRestricao;
		}
	}

	public int getQuantidadeContatos() {
		return this.contatos.size();
	}

	/**
	 * Gives an empty string instead of null for a missing index, so the result is null only if a
	 * null element was added.
	 */
	public String getContato(final int index) {
		if (index < this.contatos.size()) {
			return this.contatos.get(index);
		}

		return "";
	}

	public void setContatos(final List<String> contatos) {
		if (contatos != null) {
			this.contatos = contatos;
		}
	}

	public void addContato(final String contato) {
		this.contatos.add(contato);
	}

	public int getQuantidadeLocais() {
		return this.locais.size();
	}

	public String getLocal(final int index) {
		if (index < this.locais.size()) {
			return this.locais.get(index);
		}

		return "";
	}

	public void setLocais(final List<String> locais) {
		if (locais != null) {
			this.locais = locais;
		}
	}

	public void addLocal(final String local) {
		this.locais.add(local);
	}

	public int getQuantidadeRazoes() {
		return this.razoes.size();
	}

	public String getRazao(final int index) {
		if (index < this.razoes.size()) {
			return this.razoes.get(index);
		}

		return "";
	}

	/**
	 * Like setContatos and setLocais, this replaces the list reference instead of copying the
	 * elements.
	 */
	public void setRazoes(final List<String> razoes) {
		if (razoes != null) {
			this.razoes = razoes;
		}
	}

	public void addRazao(final String razao) {
		this.razoes.add(razao);
	}

	public ContextoAssinaturaCades getContextoCMS() {
		return this.contextoCMS;
	}

	public void setContextoCMS(final ContextoAssinaturaCades contextoCMS) {
		if (contextoCMS != null) {
			this.contextoCMS = contextoCMS;
		}
	}

	public File getTemporario(final int index) {
		if (index < this.temporarios.size()) {
			return this.temporarios.get(index);
		}

		return null;
	}

	public int getQuantidadeTemporarios() {
		return this.temporarios.size();
	}

	/**
	 * Unlike setContatos, this appends each non-null file to the existing list instead of
	 * replacing it, so repeated calls accumulate.
	 */
	public void setTemporarios(final List<File> temporarios) {
		if (temporarios != null) {
			for (final File temporario : temporarios) {
				addTemporario(temporario);
			}
		}
	}

	public void addTemporario(final File temporario) {
		if (temporario != null) {
			this.temporarios.add(temporario);
		}
	}

	/**
	 * A missing range gives a zero-length array, never null, since addRange refuses null elements.
	 */
	public int[] getRange(final int index) {
		if (index < this.ranges.size()) {
			return this.ranges.get(index);
		}

		return new int[0];
	}

	/**
	 * Appends rather than replaces, skipping null arrays through addRange.
	 */
	public void setRanges(final List<int[]> ranges) {
		if (ranges != null) {
			for (final int[] range : ranges) {
				addRange(range);
			}
		}
	}

	public void addRange(final int[] range) {
		if (range != null) {
			this.ranges.add(range);
		}
	}

	public int getQuantidadeRanges() {
		return this.ranges.size();
	}

	@Override
	public List<FileHandlerOutputStream> getConteudos() {
		return super.getConteudos();
	}

	@Override
	protected List<byte[]> getBlocoDeAssinaturas() {
		return super.getBlocoDeAssinaturas();
	}

	/**
	 * Runs the base cleanup first, then closes the file handlers behind the signature image and
	 * page image of every configuration, then deletes the temporary files.
	 */
	@Override
	public void apagarArquivos() {
		super.apagarArquivos();

		for (final ConfiguracaoDocumento config : this.configuracoes) {
			if (config.getConfiguracaoImagemAssinatura() != null
					&& config.getConfiguracaoImagemAssinatura().getImagemAsFileHandler() != null) {
				config.getConfiguracaoImagemAssinatura().getImagemAsFileHandler().closeQuietly();
			}
			if (config.getConfiguracaoImagemPDF() != null
					&& config.getConfiguracaoImagemPDF().getImagemAsFileHandler() != null) {
				config.getConfiguracaoImagemPDF().getImagemAsFileHandler().closeQuietly();
			}
		}

		for (final File temporario : this.temporarios) {
			// When delete returns false, the file is scheduled for deletion at JVM exit instead;
			// the temporarios list itself is left as is.
			if (!temporario.delete()) {
				temporario.deleteOnExit();
			}
		}
	}

	@Override
	public String getPrefixo() {
		return "bry-pdf-";
	}
}

package br.com.seldetra.signer.base.assinatura;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoCompromisso;
import br.com.seldetra.signer.base.enums.TipoDadosRevogacao;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Objeto abstrato que define os itens necessários para realizar uma assinatura.
 * */
public abstract class ContextoAssinaturaAbstract {

	/**certificado que sera utilizado na assinatura*/
	private X509Certificado certificado;

	/**algoritmo de hash utilizados para calcular o digest da assinatura*/
	private AlgoritmoHash algoritmoHash;

	/**
	 * Holds algoritmoHash.toString(). It is set only together with algoritmoHash in
	 * setAlgoritmoHash, so both stay null until a non-null hash is given.
	 */
	private String algoritmoHashString;

	/**nome do algoritmo que irá ser utilizado na assinatura*/
	private AlgoritmoAssinatura algoritmoAssinatura;

	/**lista dos conteudos que serão assinados*/
	private final List<FileHandlerOutputStream> conteudos = new ArrayList<FileHandlerOutputStream>();

	/**array de bytes contendo os blocos de assinatura*/
	private final List<byte[]> blocosDeAssinatura = new ArrayList<>();

	/**variavel que determina se o atributo signingTime deve ser gravado*/
	private boolean incluirSigningTime = true;

	/**Política de Assinatura a ser utilizada na assinatura.*/
	private PoliticaAssinatura politicaAssinatura;

	/**Perfil de assinatura a ser utilizado para a geração da assinatura.*/
	private Perfil perfilPolitica;

	/**Versão da Política de Assinaturas utilizada para a geração da assinatura.*/
	private float versaoPolitica;

	/**Tipo de compromisso da assinatura.*/
	private TipoCompromisso tipoCompromisso;

	/**Variável que indica se os campos complete-certificate-refs e complete-revocation-refs seão preenchidos*/
	private boolean gerarAssinaturaCompleta = true;

	/**
	 * Defaults to Assinatura; the setter ignores null, so this field is never null.
	 */
	private TipoOperacao tipoOperacao = TipoOperacao.Assinatura;
	/**
	 * Defaults to LCR; the setter ignores null, so this field is never null.
	 */
	private TipoDadosRevogacao tipoDadosRevogacao = TipoDadosRevogacao.LCR;

	/**
	 * metodo construtor recebe um certificado e uma política
	 * @param certificado - certificado digital X509 a ser utilizado na assinatura
	 * @param politica - identificador de politica. Vide {@link Perfil}
	 * */
	public ContextoAssinaturaAbstract(final X509Certificado certificado, final Perfil politica){

		this.certificado = certificado;

		this.perfilPolitica = politica;

	}

	/**retorna o certificado utilizado na assinatura*/
	public X509Certificado getCertificado() { return certificado; }

	/**seta o certificado que sera utilizado
	 * @param certificadoX509 deve ser do tipo X509Certificado*/
	public void setCertificado(final X509Certificado certificadoX509) { certificado = certificadoX509; }

	/**@return de enum {@link AlgoritmoHash}, retorna o algoritmo de hash utilizado para cálculo do digest*/
	public AlgoritmoHash getAlgoritmoHash() { return algoritmoHash; }

	/**retorna o hash como string padrão*/
	public String getAlgoritmoHashString(){ return this.algoritmoHashString; }

	/**Seta o algoritmo de hash que será utilizado no cálculo do digest
	 * @param algoritmoHash do tipo enum {@link AlgoritmoHash}*/ 
	public void setAlgoritmoHash(final AlgoritmoHash algoritmoHash){

		// A null hash is ignored, and the hash, its string and the signature algorithm all keep
		// their previous values.
		if(algoritmoHash != null){

			this.algoritmoHash = algoritmoHash;

			this.algoritmoHashString = this.algoritmoHash.toString();

			// The signature algorithm is chosen by a case-insensitive substring match of the hash
			// constant's name against the signature constant names. The first match in declaration
			// order wins.
			final String algoritmoBuscar = algoritmoHash.name().toLowerCase();

			for(AlgoritmoAssinatura algoritmo : AlgoritmoAssinatura.values()){

				if(algoritmo.name().toLowerCase().contains(algoritmoBuscar)){

					this.algoritmoAssinatura = algoritmo;

					// Returning here skips the RSA_ENCRYPTION fallback below.
					return;

				}

			}

			//caso não encontre o algoritmo de assinatura o algoritmo sera definido como RSA
			this.algoritmoAssinatura = AlgoritmoAssinatura.RSA_ENCRYPTION;

		}

	}

	/**Indica se o atributo de sigining Time (data/hora de assinatura) deve ser gravado no bloco de assinatura*/
	public boolean isIncluirSigningTime() { return incluirSigningTime; }

	/**
	 * Defini se o atributo de signingTime deve ser gravado
	 * @param incluirSigningTime - true para incluir a data de assinatura no bloco de assinatura, caso contrário false
	 * */
	public void setIncluirSigningTime(boolean incluirSigningTime) { this.incluirSigningTime = incluirSigningTime; }

	/**retorna a {@link PoliticaAssinatura} que foi definida*/
	public PoliticaAssinatura getPoliticaAssinatura() { return politicaAssinatura; }

	/**Defini a {@link PoliticaAssinatura} que deve ser adicionada na assinatura*/
	public void setPoliticaAssinatura(PoliticaAssinatura politicaAssinatura) { this.politicaAssinatura = politicaAssinatura; }

	/**Retorna o perfil de assinatura a ser utilizado na assinatura. Vide enum {@link Perfil}*/
	public Perfil getPerfilPolitica() { return perfilPolitica; }

	/**Defini o perfil de assinatura a ser utilizado na assinatura. Vide enum {@link Perfil}*/
	public void setPerfilPolitica(Perfil perfil) { this.perfilPolitica = perfil; }

	/**Obtem a versão da politica utilizada*/
	public float getVersaoPolitica() { return versaoPolitica; }

	/**Defini a versão da politica utilizada*/
	public void setVersaoPolitica(float versaoPolitica) { this.versaoPolitica = versaoPolitica; }

	/**Obtem o tipo de compromisso associado a assinatura
	 * @see TipoCompromisso
	 * */
	public TipoCompromisso getTipoCompromisso() { return tipoCompromisso; }

	/**Defini o tipo de compromisso da assinatura.
	 * @see TipoCompromisso
	 * */
	public void setTipoCompromisso(TipoCompromisso tipoCompromisso) { this.tipoCompromisso = tipoCompromisso; }

	/**Indica se deve ser gerada a assinatura completa.*/
	public boolean isGerarAssinaturaCompleta() { return gerarAssinaturaCompleta; }

	/**Defini se deve ser gerada a assinatura completa.*/
	public void setGerarAssinaturaCompleta(boolean gerarAssinaturaCompleta) { this.gerarAssinaturaCompleta = gerarAssinaturaCompleta; }

	/*metodos sobrecarregados para o conteudo*/

	/*retorna a lista de conteudo*/
	protected List<FileHandlerOutputStream> getConteudos(){ return this.conteudos; }

	/**retorna o conteudo de uma assinatura múltipla
	 * @param posicao - posição da lista de conteúdos
	 * @return o conteúdo da posição, ou null se a posição não existir */
	public FileHandlerOutputStream getConteudo(int posicao) {

		// Only the upper bound is checked. A negative position reaches List.get, which throws
		// IndexOutOfBoundsException.
		if(posicao < this.conteudos.size()) return this.conteudos.get(posicao);

		return null;

	}

	/**retorna a quantidade de conteúdos*/
	public int getQuantidadeConteudos(){ return this.conteudos.size(); }

	/**defini a lista de conteúdos que serão utilizadas na assinatura.
	 * @param conteudos - lista de conteúdos*/
	public void setConteudos(List<FileHandlerOutputStream> conteudos) { 

		// Appends to the current list instead of replacing it. Null items are skipped by
		// addConteudo.
		if(conteudos != null) {
			for(int i = 0; i < conteudos.size(); i++) addConteudo(conteudos.get(i));
		}

	}

	/**defini a lista de conteúdos que serão utilizadas na assinatura.
	 * @param inputStreams - lista de streams dos conteúdos*/
	public void setConteudosDoLote(List<InputStream> inputStreams) throws ExcecaoSigner { 

		// Appends in order. If one stream fails, the loop stops, and the streams read before it
		// stay added.
		if(inputStreams != null) {
			for(int i = 0; i < inputStreams.size(); i++) addConteudo(inputStreams.get(i));
		}

	}

	/**Adiciona um conteúdo que será utilizado na assinatura.
	 * @param conteudo - conteúdo a ser adicionado
	 * */
	public void addConteudo(final FileHandlerOutputStream conteudo) { if(conteudo != null) this.conteudos.add(conteudo); }

	/**Adiciona um conteúdo que será utilizado na assinatura, lido do stream informado, que é fechado em seguida.
	 * @param conteudo - stream do conteúdo
	 * @throws ExcecaoSigner 
	 * */
	public void addConteudo(final InputStream conteudo) throws ExcecaoSigner { 

		if(conteudo != null) {

			try {

				// The prefix comes from the subclass through getPrefixo and is passed to UteisIO
				// together with the stream.
				this.conteudos.add(UteisIO.getFileHandlerOutputStream(getPrefixo(), conteudo));

				// The stream is closed only after the copy has been added.
				conteudo.close();

			}catch (Exception e) {

				// Any exception, including one from close, is wrapped. If close fails, the content
				// has already been added to the list.
				try { conteudo.close(); } catch (Exception ignorada) {}
				throw new ExcecaoSigner("excecao.signer.criacao.fileHandler", e);
				
			}

		}

	}
	
	/**
	 * Supplied by each subclass and used whenever content is added from an InputStream.
	 */
	public abstract String getPrefixo();

	/*metodos sobrecarregados para o bloco de assinatura*/

	/*retorna a lista de blocos de assinatura*/
	protected List<byte[]> getBlocoDeAssinaturas(){ return this.blocosDeAssinatura; }

	/**retorna o bloco de assinatura ou array de bytes, caso seja um bloco de assinatura de uma hash
	 * @param posicao - posição da lista de blocos de assinatura
	 * @return array de bytes do bloco de assinatura */
	public byte[] getBlocoDeAssinatura(int posicao) {

		/*verifica se o ponteiro eh valido*/
		if(posicao < this.blocosDeAssinatura.size()) return this.blocosDeAssinatura.get(posicao);

		/*senão retorna vazio*/
		return new byte[0];

	}

	/**retorna a quantidade de blocos de assinatura*/
	public int getQuantidadeBlocoDeAssinaturas(){ return this.blocosDeAssinatura.size(); }

	/**defini a lista de blocos de assinatura.
	 * @param blocosDeAssinaturas - lista com um array de bytes*/
	public void setBlocosDeAssinaturas(final List<byte[]> blocosDeAssinaturas) { 

		// Appends to the current blocks; null entries are skipped by addBlocoDeAssinatura.
		if(blocosDeAssinaturas != null) {
			for(int i = 0; i < blocosDeAssinaturas.size(); i++) addBlocoDeAssinatura(blocosDeAssinaturas.get(i));
		}

	}

	/**Seta o array de bytes que eh um bloco de assinatura, ou eh um array de bytes de uma hash a ser assinada
	 * @param blocoDeAssinatura array de bytes*/
	public void addBlocoDeAssinatura(final byte[] blocoDeAssinatura) { if(blocoDeAssinatura != null) this.blocosDeAssinatura.add(blocoDeAssinatura); }

	/**Obtem o algoritmo de assinatura que foi definido*/
	public AlgoritmoAssinatura getAlgoritmoAssinatura() { return algoritmoAssinatura; }

	public TipoOperacao getTipoOperacao() { return tipoOperacao; }

	public void setTipoOperacao(TipoOperacao tipoOperacao) { 
		if(tipoOperacao != null) this.tipoOperacao = tipoOperacao; 
	}

	public TipoDadosRevogacao getTipoDadosRevogacao() { return tipoDadosRevogacao; }

	public void setTipoDadosRevogacao(TipoDadosRevogacao tipoDadosRevogacao) { 
		if(tipoDadosRevogacao != null) this.tipoDadosRevogacao = tipoDadosRevogacao;
	}

	/*metodo que apaga o conteudo das assinaturas*/
	public void apagarArquivos(){

		// Every handler is closed before the list is cleared, because clearing first would drop
		// the references needed to close them.
		for(int i = 0; i < conteudos.size(); i++) {

			conteudos.get(i).closeQuietly();

		}

		// Each clear is guarded on its own, so a failure here still lets the signature blocks be
		// cleared.
		try { conteudos.clear(); } 
		catch (Exception e) {}

		try { blocosDeAssinatura.clear(); } 
		catch (Exception e) {}

	}

}

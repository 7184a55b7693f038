package br.com.seldetra.ts.base;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.ts.enums.FormatoDados;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.carimbo.Requisicao;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe usada para restringir os dados fornecidos às operações de carimbagem da Carimbador.
 */
public class ContextoRequisicao implements Serializable {
	private static final long serialVersionUID = -7009161943376667222L;
	private FormatoDados formatoDados;
	/**
	 * Only the list that matches formatoDados is used. getQuantidadeArquivos and validation pick
	 * it by format.
	 */
	private List<byte[]> hashes = new ArrayList<byte[]>();
	private List<Requisicao> requisicoes = new ArrayList<Requisicao>();
	/**
	 * SHA1 is the default. setAlgoritmoHash ignores null, so this field is never set to null after
	 * construction.
	 */
	private AlgoritmoHash algoritmoHash = AlgoritmoHash.SHA1;
	private List<FileHandlerOutputStream> conteudoFileHandler = new ArrayList<FileHandlerOutputStream>();
	/**
	 * A nonce is included unless turned off.
	 */
	private boolean incluirNonce = true;
	public ContextoRequisicao(FormatoDados formatoDados){
		this.formatoDados = formatoDados;
	}
	/**
	 * Adiciona um conteudo a ser carimbado, em InputStream.
	 * @param conteudo InputStream
	 * @throws ExcecaoTS 
	 */
	public void addConteudo(InputStream conteudo) throws ExcecaoTS {
		try {
			// A null stream is skipped silently. If UteisIO returns no handler, nothing is added
			// either, so the count may be lower than the number of calls.
			if(conteudo != null){
				FileHandlerOutputStream filehandler = UteisIO.getFileHandlerOutputStream(conteudo);
				if(filehandler != null)
					this.conteudoFileHandler.add(filehandler);
			}
		} catch (IOException e) {
			throw new ExcecaoTS("excecao.ts.conteudo", e);
		}
	}
	/**
	 * Adiciona um conteudo a ser carimbado, em FileHandlerOutputStream.
	 * @param conteudoFileHandler FileHandlerOutputStream
	 */
	public void addConteudoFileHandler(FileHandlerOutputStream conteudoFileHandler) {
		if(conteudoFileHandler != null)
			this.conteudoFileHandler.add(conteudoFileHandler);
	}
	/**
	 * Adiciona um hash aos dados a serem carimbados.
	 * @param hash byte[]
	 */
	public void addHash(byte[] hash){
		this.hashes.add(hash);
	}
	/**
	 * Adiciona uma requisição de carimbo já configurada.
	 * @param requisicao Requisicao
	 */
	public void addRequisicao(Requisicao requisicao){
		this.requisicoes.add(requisicao);
	}
	/**
	 * Algoritmo de hash usado reutilizado para a criação do campo MessageDigest na carimbagem.
	 * @return AlgoritmoHash Algoritmo de hash utilizado para cálculo de campo message digest.
	 */
	public AlgoritmoHash getAlgoritmoHash() {
		return algoritmoHash;
	}
	/**
	 * Retorna os conteúdos carregados para carimbagem.
	 * @return List InputStream
	 */
	public List<InputStream> getConteudo(){
		// Builds a new list on each call. Every stream comes from getInputStream, and the caller
		// closes it.
		List<InputStream> conteudos = new ArrayList<InputStream>();
		for(FileHandlerOutputStream conteudo : conteudoFileHandler)
			conteudos.add(conteudo.getInputStream());
		return conteudos;
	}
	/**
	 * Retorna o conteúdo do índice selecionado.
	 * É sugerido fechar este stream posteriormente à leitura utilizando {@link org.apache.commons.io.IOUtils#closeQuietly(java.io.Closeable)}.
	 * @param i Indice do conteudo a ser recuperado.
	 * @return InputStream com o conteudo do índice selecionado.
	 */
	public InputStream getConteudo(int i){
		// Only the upper bound is checked, so a negative index makes List.get throw. Past the end,
		// this returns null.
		if(i < conteudoFileHandler.size())
			return conteudoFileHandler.get(i).getInputStream();
		return null;
	}
	/**
	 * Retorna os conteúdos carregados para carimbagem.
	 * @return List FileHandlerOutputStream
	 */
	public List<FileHandlerOutputStream> getConteudoFileHandler(){
		// Returns the internal list itself, so changes made by the caller affect this context.
		return conteudoFileHandler;
	}
	/**
	 * Retorna o conteúdo do índice selecionado.
	 * @param i Índice do conteúdo a ser recuperado.
	 * @return FileHandlerOutputStream com o conteudo do índice selecionado.
	 */
	public FileHandlerOutputStream getConteudoFileHandler(int i){
		if(i < conteudoFileHandler.size())
			return this.conteudoFileHandler.get(i);
		return null;
	}
	/**
	 * Retorna o formato de dados configurado.
	 * @return FormatoDados configurado.
	 */
	public FormatoDados getFormatoDados(){
		return this.formatoDados;
	}
	/**
	 * Retorna o hash do índice selecionado.
	 * @param i Índice do hash a ser recuperado.
	 * @return byte[] com o hash do índice selecionado.
	 */
	public byte[] getHash(int i){
		// Past the end, this returns an empty array instead of null, unlike the other indexed
		// getters.
		if(i < hashes.size())
			return this.hashes.get(i);
		return new byte[0];
	}
	/**
	 * Hashes utilizados como base para carimbagem.
	 * @return List byte[]
	 */
	public List<byte[]> getHashes(){
		return this.hashes;
	}
	/**
	 * Retorna à quantidade da lista passada igual ao formato de dados.
	 * @return int Quantidade de arquivos.
	 */
	public int getQuantidadeArquivos(){
		switch(this.formatoDados){
			case DOCUMENTO:
				return this.conteudoFileHandler.size();
			case HASH:
				return this.hashes.size();
			case REQUISICAO:
				return this.requisicoes.size();
			default:
				return 0;
		}
	}
	/**
	 * Retorna a requisição do índice selecionado.
	 * @param i Índice da requisição a ser recuperada.
	 * @return Requisicao com a requisição do índice selecionado.
	 */
	public Requisicao getRequisicao(int i){
		if(i < requisicoes.size())
			return this.requisicoes.get(i);
		return null;
	}
	/**
	 * Requisições utilizadas como base para a carimbagem.
	 * @return List Requisicao
	 */
	public List<Requisicao> getRequisicoes(){
		return this.requisicoes;
	}
	/**
	 * Retorna se a biblioteca irá incluir um nonce na carimbagem.
	 * @return boolean 
	 */
	public boolean isIncluirNonce() {
		return this.incluirNonce;
	}
	/**
	 * Algoritmo a ser utilizado para realizar os cálculos de MessageDigest no objeto de requisição.
	 * @param algoritmoHash AlgoritmoHash
	 */
	public void setAlgoritmoHash(AlgoritmoHash algoritmoHash) {
		if(algoritmoHash != null)
			this.algoritmoHash = algoritmoHash;
	}
	/**
	 * Adiciona uma lista de conteúdo em InputStream, a ser carimbado.
	 * @param conteudo InputStream
	 * @throws ExcecaoTS 
	 */
	public void setConteudo(List<InputStream> conteudo) throws ExcecaoTS{
		// Appends through addConteudo and does not replace the list. A null or empty list does
		// nothing.
		if(conteudo != null && !conteudo.isEmpty())
			for(InputStream conteudoPorArquivo : conteudo)
				addConteudo(conteudoPorArquivo);
	}
	/**
	 * Carrega uma lista de conteúdo em FileHandlerOutputStream, a ser carimbado.
	 * Substitui a lista antiga caso a nova não seja nula nem vazia.
	 * @param conteudoFileHandler List FileHandlerOutputStream
	 */
	public void setConteudoFileHandler(List<FileHandlerOutputStream> conteudoFileHandler) {
		// Keeps the caller's list by reference, so later changes to it are shared. A null or empty
		// list keeps the current one.
		if(conteudoFileHandler != null && !conteudoFileHandler.isEmpty())
			this.conteudoFileHandler = conteudoFileHandler;
	}
	/**
	 * Formato dos dados a serem carimbados.
	 * Pode ser um de: DOCUMENTO, HASH ou REQUISICAO.
	 * @param formatoDados FormatoDados
	 */
	public void setFormatoDados(FormatoDados formatoDados) {
		if(formatoDados != null)
			this.formatoDados = formatoDados;
	}
	/**
	 * Carrega uma lista de hashes a serem carimbadas. ATENÇÃO: O correto seria o uso dos métodos {@link #addHash(byte[]) addHash}.
	 * Substitui a lista antiga caso a nova não seja nula nem vazia.
	 * @param hashes List byte[]
	 */
	public void setHashes(List<byte[]> hashes){
		// Same rule as setConteudoFileHandler: the list is shared by reference, and null or empty
		// is ignored.
		if(hashes != null && !hashes.isEmpty())
			this.hashes = hashes;
	}
	/**
	 * Ativa ou desativa a inclusão do nonce na geração da Requisicao.
	 * @param incluirNonce Setar {@code true} para que a operação inclua o nonce e {@code false} para evitar de fazê-lo.
	 */
	public void setIncluirNonce(boolean incluirNonce) {
		this.incluirNonce = incluirNonce;
	}
	/**
	 * Carrega uma lista de requisições a serem carimbadas. ATENÇÃO: O correto seria o uso dos métodos {@link #addRequisicao(br.com.seldetra.x509.carimbo.Requisicao) addRequisicao}.
	 * Substitui a lista antiga caso a nova não seja nula nem vazia.
	 * @param requisicoes List Requisicao
	 */
	public void setRequisicoes(List<Requisicao> requisicoes){
		// Same rule as setHashes: the list is shared by reference, and null or empty is ignored.
		if(requisicoes != null && !requisicoes.isEmpty())
			this.requisicoes = requisicoes;
	}
	/**
	 * Apaga os arquivos temporários gerados.
	 */
	public void apagarArquivos(){
		// Each handler is closed before the list is cleared, since clearing first would leave them
		// unreachable. All three lists end up empty.
		for(FileHandlerOutputStream o : this.conteudoFileHandler)
			o.closeQuietly();
		this.conteudoFileHandler.clear();
		this.hashes.clear();
		this.requisicoes.clear();
	}
}

package br.com.seldetra.signer.base.lpa;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.lpa.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.base.politica.BaixadorDePA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.X509Util;

import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * 
 * Objeto que contém o conteúdo de uma Lista de Políticas de Assinatura. Abstração que com o parse preenche
 * os objetos de InformacoesPolitica para posterior utilização de todos os seus itens.
 *
 */
public abstract class LPA {

	protected Padrao padrao;
	
	protected final Map<Perfil, Map<String, InformacoesPolitica>> informacoesPoliticas = new EnumMap<>(Perfil.class);
	
	protected Date proximaAtualizacao;
	protected BaixadorDePA baixadorDePA;
	protected byte[] bytesLPA;
	protected boolean verificado;
	protected StatusAssinaturaAbstract status;
	
	private boolean vinculado;
	
	private String caminhoArquivo;
	
	public LPA( byte[] bytesLPA ) throws ExcecaoLPA{
		this.bytesLPA = bytesLPA;
	}

	/**
	 * Retorna padrão especificado na LPA.
	 * @return Padrão ao qual a LPA pertence.
	 */
	public Padrao getPadrao() {
		return padrao;
	}

	/**
	 * Retorna a data de atualização da LPA.
	 * @return Data de atualização.
	 */
	public Date getProximaAtualizacao() {
		return proximaAtualizacao;
	}
	
	/**
	 * Define o baixador de políticas utilizado para realizar o download das políticas
	 * posteriormente.
	 * @param baixador Baixador de Políticas.
	 */
	public void setBaixadorDePA( BaixadorDePA baixador ){
		this.baixadorDePA = baixador;
	}
	
	/**
	 * Retorna Array de Bytes da LPA.
	 * @return Bytes da LPA.
	 */
	public byte[] getBytesLPA(){
		if(bytesLPA == null){
			try{
				FileInputStream fis = new FileInputStream(caminhoArquivo);
				byte[] array = IOUtils.toByteArray(fis);
				fis.close();
				return array;
			} catch (Exception ex) {
				//Não vai lançar erro
			}	
		}
		return bytesLPA;
	}
	
	public void setBytesLPA(){
		bytesLPA = null;
	}
	
	/**
	 * Retorna um objeto informações de política através de um oid. Normalmente utilizado em situações que uma política em questão
	 * foi indicada através do identificador da política.
	 * <br>
	 *Caso ela não tenha sido encontrada, irá retornar nulo.
	 * @param oid
	 * @return InformacoesPolitica da política especificada.
	 */
	public InformacoesPolitica getInformacoesPolitica( String oid ){
		IdentificadorPolitica identificador = IdentificadorPolitica.getIdentificador( oid );
		Perfil perfil = identificador.getPerfil();
		Map<String, InformacoesPolitica> mapa = informacoesPoliticas.get( perfil );
		if(mapa == null){
			return null;
		}
		return mapa.get( oid );
	}
	
	/**
	 * Retorna uma lista com as informações das políticas de um determinado perfil.
	 * @param perfil Perfil das políticas a serem buscadas.
	 * @return Lista de InformacoesPoliticas que pertence ao perfil especificado.
	 */
	public List<InformacoesPolitica> getInformacoesPoliticas( Perfil perfil){
		Map<String, InformacoesPolitica> mapa = informacoesPoliticas.get( perfil );
		if(mapa == null){ 
			return new ArrayList<>();
		}
		return new ArrayList<>( mapa.values() );
	}
	
	/**
	 * Retorna a PoliticaAssinatura de uma política específica.
	 * Caso existam informações a respeito da política especificada e ela ainda não tenha
	 * sido baixada, será realizada sua leitura e vinculação. Não sendo possível, devolve nulo.
	 * @param oid OID da política Desejada.
	 * @return Política baixada, caso tenha havido necessidade.
	 */
	public PoliticaAssinatura getPoliticaAssinatura( String oid ){
		InformacoesPolitica info = this.getInformacoesPolitica(oid);
		if(info == null){
			return null;
		}
		if(info.getPoliticaAssinatura() == null){
			try {
				PoliticaAssinatura pa = baixadorDePA.baixar(oid, new URL( info.getUrlPublicacaoPolitica() ));
				byte[] hashPolitica = X509Util.calcularHash( info.getAlgoritmoHashArquivoPolitica(), pa.getBytesPolitica() );
				if( Arrays.equals( hashPolitica, info.getHashArquivoPolitica() ) ){
					info.setPoliticaAssinatura( pa );
				}
			} catch (Exception ex) {
				//Falha na obtenção da política
			}
		}
		return info.getPoliticaAssinatura();
	}

	/**
	 * Retorna todas as políticas aprovadas.
	 * @return Lista de Políticas.
	 */
	public List<PoliticaAssinatura> getPoliticasAprovadas(){
		List<PoliticaAssinatura> politicas = new ArrayList<PoliticaAssinatura>();
		for( Perfil perfil : Perfil.values() ){
			politicas.addAll( getPoliticasAprovadas( perfil ) );
		}
		return politicas;
	}
	
	/**
	 * Retorna todas as políticas aprovadas de determinado perfil. 
	 * @see {@link InformacoesPolitica}
	 * @param perfil Perfil do qual está se visando obter a lista.
	 * @return Lista de PoliticaAssinatura.
	 */
	public List<PoliticaAssinatura> getPoliticasAprovadas( Perfil perfil ){
		List<PoliticaAssinatura> politicas = new ArrayList<PoliticaAssinatura>();
		List<InformacoesPolitica> informacoes = getInformacoesPoliticas( perfil );
		Date agora = new Date();
		for( int i = 0; i < informacoes.size(); i++ ){
			InformacoesPolitica info = informacoes.get( i );
			if( info.getDataRevogacao() == null && 
				! info.getFimValidade().before( agora ) ){
				if( info.getPoliticaAssinatura() == null ){
					try {
						PoliticaAssinatura pa = baixadorDePA.baixar(info.getOidPolitica(), new URL( info.getUrlPublicacaoPolitica() ));
						byte[] hashPolitica = X509Util.calcularHash( info.getAlgoritmoHashArquivoPolitica(), pa.getBytesPolitica() );
						if( Arrays.equals( hashPolitica, info.getHashArquivoPolitica() ) ){
							info.setPoliticaAssinatura( pa );
							politicas.add( pa );
						}
					} catch (Exception ex) {
						//Falha na obtenção da política
					}
				}else{
					politicas.add( info.getPoliticaAssinatura() );
				}
			}
		}
		return politicas;
	}
	
	/**
	 * Retorna um boolean informando se a lista está expirada.
	 * @return True se a LPA estiver expirada.
	 */
	public boolean isExpirada() {
		return proximaAtualizacao.before( new Date() );
	}

	@Override
	public boolean equals( Object objeto ) {
		if( objeto == null || ! (objeto instanceof LPA) ){
			return false;
		}
		LPA lpa = (LPA) objeto;
		byte[] bytesLPA = this.getBytesLPA();
		byte[] bytesLPAParam = lpa.getBytesLPA();
		if( bytesLPA != null && bytesLPAParam != null ){
			return Arrays.equals(bytesLPA, bytesLPAParam);
		}
		else if( this.padrao == lpa.padrao && this.proximaAtualizacao.equals(lpa.proximaAtualizacao)){
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		byte[] bytesLPA = this.getBytesLPA();
		if(bytesLPA != null){
			byte[] tmpPolitica = bytesLPA;
			int hashIncremental = 0;
			for( byte b : tmpPolitica ){
				hashIncremental += b;
			}
			return hashIncremental;
		}
		else{
			return this.padrao.hashCode() + this.proximaAtualizacao.hashCode();
		}
	}

	/**
	 * Adiciona uma nova informação de Políticas à lista.
	 * @param informacao Uma abstração (Identificador, Nome, etc...) da Política de Assinatura.
	 */
	protected void addInformacaoPolitica( InformacoesPolitica informacao ){
		String oid = informacao.getOidPolitica();
		IdentificadorPolitica identificador = IdentificadorPolitica.getIdentificador( oid );
		Perfil perfil = identificador.getPerfil();
		Map<String, InformacoesPolitica> mapa = informacoesPoliticas.get(perfil);
		if(mapa == null){
			mapa = new HashMap<String, InformacoesPolitica>();
			informacoesPoliticas.put(perfil, mapa);
		}
		mapa.put(oid, informacao);
	}
	
	/**
	 * Interpreta os bytes da LPA, preenchendo as informações das políticas.
	 * @throws ExcecaoLPA Na ocorrência de problemas com a LPA.
	 */
	protected abstract void parse() throws ExcecaoLPA;
	
	private void baixarPolitica( List<PoliticaAssinatura> politicas, InformacoesPolitica info ){
		PoliticaAssinatura pa;
		try {
			pa = baixadorDePA.baixar( info.getOidPolitica(), 
					new URL( info.getUrlPublicacaoPolitica() ));
			info.setPoliticaAssinatura( pa );
			politicas.add( pa );
		} catch (Exception ex) {
			//Falha na obtenção da política
		}
	}
	
	/**
	 * Realiza a verificação da integridade da LPA a partir dos bytes de sua assinatura P7S.
	 * @param byteP7SLPA Bytes da assinatura P7S da LPA.
	 * @return Status da LPA.
	 */
	public abstract StatusAssinaturaAbstract verificarIntegridade( byte[] byteP7SLPA );

	public void vincularPoliticas(){
		if( vinculado ) return;
		vinculado = true;
		Collection<Map<String, InformacoesPolitica>> mapas = informacoesPoliticas.values();
		Iterator<Map<String, InformacoesPolitica>> itMapas = mapas.iterator();
		while( itMapas.hasNext() ){
			Map<String, InformacoesPolitica> mapa = itMapas.next();
			Iterator<InformacoesPolitica> it = mapa.values().iterator();
			while( it.hasNext() ){
				InformacoesPolitica info = it.next();
				if( info.getPoliticaAssinatura() == null ){
					try {
						PoliticaAssinatura pa = baixadorDePA.baixar( info.getOidPolitica(), 
								new URL( info.getUrlPublicacaoPolitica() ));
						byte[] hashPolitica = X509Util.calcularHash( info.getAlgoritmoHashArquivoPolitica(), pa.getBytesPolitica() );
						if(! Arrays.equals( hashPolitica, info.getHashArquivoPolitica() )){
							baixadorDePA.removerPolitica( info.getOidPolitica() );
						}
						pa = baixadorDePA.baixar( info.getOidPolitica(), 
								new URL( info.getUrlPublicacaoPolitica() ));
						hashPolitica = X509Util.calcularHash( info.getAlgoritmoHashArquivoPolitica(), pa.getBytesPolitica() );
						if(! Arrays.equals( hashPolitica, info.getHashArquivoPolitica() )){
							baixadorDePA.removerPolitica( info.getOidPolitica() );
							continue;
						}
						info.setPoliticaAssinatura( pa );
					} catch (Exception ex) {
						//Falha na obtenção da política
					}
				}
			}
		}
	}

	/**
	 * Método auxiliar utilizado para verificar se a integridade da lista foi verificada.
	 * @return Status de conferência da lista.
	 */
	public boolean isIntegridadeVerificada() {
		return verificado;
	}
	public X509Certificado getSignatario(){
		if (status != null) {			
			return status.getStatusCadeiaAssinatura().getCertificadoVerificado();
		}
		return null;
	}
	
	/**
	 * @return Status da validação da LPA.
	 */
	public StatusAssinaturaAbstract getStatus(){
		return status;
	}
	
	public void setCaminhoArquivo(String caminhoArquivo) {
		this.caminhoArquivo = caminhoArquivo;
	}
}

package br.com.seldetra.signer.base.politica;

import br.com.seldetra.signer.base.enums.InformacaoCertificado;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.ReferenciaCertificado;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Representação de uma política de assinatura com todas seções
 * necessárias para constituição de uma política de assinatura válida.
 * Os métodos abstratos dessa classe devem ser implementados de acordo
 * com a codificação da política de assinatura manipulada.
 */
public abstract class PoliticaAssinatura implements Comparable<PoliticaAssinatura> {
	
	protected Padrao padrao;
	
	protected Perfil perfil;
	
	/** Seção 1. */
	protected float versao = 0f;
	/** Seção 1.1. */
	protected String oid;
	/** Seção 1.4. */
	protected AlgoritmoHash algoritmoHashPolitica;
	/** Seção 1.5. */
	protected byte[] hashPoltica;
	/** Seção 1.6. */
	protected Date dataEmissao;
	/** Seção 1.7. */
	protected Date dataInicioValidade;
	/** Seção 1.7. */
	protected Date dataFimValidade;
	/** Seção 1.8. */
	protected X509DistinguishedName emissorPolitica;	
	
	/** Seção 2.1.4. */
	protected boolean assinaturaAttached;
	/** Seção 2.1.5. */
	protected List<String> atributosAssinadosObrigatorios = new ArrayList<String>();
	/** Seção 2.1.5. */
	protected List<String> atributosNaoAssinadosObrigatorios = new ArrayList<String>();
	/** Seção 2.1.7. */
	protected ReferenciaCertificado referenciaCertificado;
	/** Seção 2.1.7. */
	protected InformacaoCertificado informacaoCertificado;
	
	/** Seção 2.3.1. */
	protected List<String> atributosNaoAssinadosObrigatoriosVerificador = new ArrayList<String>();
	/** Seção 2.3.2. */
	protected List<AncoraConfiavel> raizesConfiaveis = new ArrayList<AncoraConfiavel>();
	/** Seção 2.3.3. */
	protected RequisitoRevogacaoCertificado requisitoRevogacaoCertificado;
	
	/** Seção 2.4.2. */
	protected List<AncoraConfiavel> raizesConfiaveisCarimbo = new ArrayList<AncoraConfiavel>();
	/** Seção 2.4.3. */
	protected RequisitoRevogacaoCertificado requisitoRevocacaoCertificadoCarimbo;
	
	/** Seção 2.5.2. */
	protected List<SuiteAssinatura> algoritmosRestritos = new ArrayList<SuiteAssinatura>();
	
	/** Seção 3. */
	protected final List<String> atributosObrigatorios = new ArrayList<String>();
	/** Seção 3. */
	protected final List<String> atributosOpcionais = new ArrayList<String>();
	/** Seção 3. */
	protected final List<String> atributosNaoPermitidos = new ArrayList<String>();
	
	
	/** A URL por meio da qual a política de assinatura foi baixada. */
	private String urlPolitica;
	
	/** Byte array do arquivo de política de assinatura original */
	protected byte[] bytesPolitica;
	
	/**
	 * Informa o caminho no disco onde os bytes estão armazenados do arquivo da política.
	 * Considerar o uso para evitar vazamento de memória em caso de um grande volume de
	 * políticas carregadas e um mecanismo de cache em arquivo implantado.
	 */
	private String caminhoArquivo;
	
	/** Cache local para hashes calculados para uma instância. Evitar necessidade de 
	 * um novo cálculo ao verificar diferentes atributos de assinatura */
	protected Map<AlgoritmoHash, byte[]> hashesCalculados = new EnumMap<AlgoritmoHash, byte[]>(AlgoritmoHash.class);

	/**
	 * Construtor para codificação de política de assinatura.
	 * @param politica array de bytes do arquivo da política.
	 * @throws ExcecaoPoliticaAssinatura em caso de falha de codificação.
	 */
	public PoliticaAssinatura(byte[] politica) throws ExcecaoPoliticaAssinatura {
		// The bytes are stored before parse runs. parse is called from this constructor, so in a
		// subclass, field initializers run after it returns and overwrite anything parse assigned
		// to those fields.
		bytesPolitica = politica;
		parse(politica);
	}
	
	/**
	 * Padrão de assinatura para a política de assinatura codificada.
	 * @return {@link Padrao}
	 */
	public Padrao getPadrao() {
		return padrao;
	}

	/**
	 * Perfil de assinatura para a política de assinatura codificada.
	 * @return {@link Perfil}
	 */
	public Perfil getPerfil() {
		return perfil;
	}

	/**
	 * Versão lógica da política de assinatura.
	 * @return float correspondente à versão da política.
	 */
	public float getVersao() {
		return versao;
	}
	
	/**
	 * OID da política codificada.
	 * @return {@link String}
	 */
	public String getOid() {
		return oid;
	}

	/**
	 * Algoritmo de hash no momento da codificação da política de assinatura.
	 * @return {@link AlgoritmoHash}
	 */
	public AlgoritmoHash getAlgoritmoHashPolitica() {
		return algoritmoHashPolitica;
	}

	/**
	 * Hash do arquivo de política de assinatura, sem incluir assinatura attached (LPA).
	 * @return {@link byte[]}
	 */
	public byte[] getHashPoltica() {
		return hashPoltica;
	}
	
	/**
	 * Data em que foi emitida esta versão da política
	 * @return {@link Date}
	 */
	public Date getDataEmissao() {
		return dataEmissao;
	}

	/**
	 * Data de início de validade da política de assinatura
	 * @return {@link Date}
	 */
	public Date getDataInicioValidade() {
		return dataInicioValidade;
	}

	/**
	 * Data de final da validade da política de assinatura.
	 * @return {@link Date}
	 */
	public Date getDataFimValidade() {
		return dataFimValidade;
	}

	/**
	 * {@link X509DistinguishedName} da autoridade emissora da política de assinatura e
	 * utilizada para produção da assinatura digital.
	 * @return {@link X509DistinguishedName}
	 */
	public X509DistinguishedName getEmissorPolitica() {
		return emissorPolitica;
	}

	/**
	 * Indica se o arquivo de política de assinatura está ou não attached,
	 * ou seja, se os bytes da política de assinatura foram inseridos na assinatura (LPA).
	 * @return {@link Boolean}
	 */
	public boolean isAssinaturaAttached() {
		return assinaturaAttached;
	}

	/**
	 * Lista de atributos de assinatura que devem ser assinados.
	 * @return {@link List}
	 */
	public List<String> getAtributosAssinadosObrigatorios() {
		return atributosAssinadosObrigatorios;
	}

	/**
	 * Lista de atributos não assinados obrigatórios.
	 * @return {@link List}
	 */
	public List<String> getAtributosNaoAssinadosObrigatorios() {
		return atributosNaoAssinadosObrigatorios;
	}

	/**
	 * Tipo de referência a ser utilizada no atributo de referência ao certificado
	 * @return {@link ReferenciaCertificado}
	 */
	public ReferenciaCertificado getReferenciaCertificado() {
		return referenciaCertificado;
	}

	/**
	 * Nível de detalhamento que o certificado deve ser apresentado na assinatura.
	 * @return {@link InformacaoCertificado}
	 */
	public InformacaoCertificado getInformacaoCertificado() {
		return informacaoCertificado;
	}
	
	/**
	 * Lista de atributos não assinados obrigatórios para verificadores.
	 * @return {@link List}
	 */
	public List<String> getAtributosNaoAssinadosObrigatoriosVerificador() {
		return atributosNaoAssinadosObrigatoriosVerificador;
	}

	/**
	 * Lista de {@linkplain AncoraConfiavel âncoras confiáveis}.
	 * @return {@link List}
	 */
	public List<AncoraConfiavel> getRaizesConfiaveis() {
		return raizesConfiaveis;
	}

	/**
	 * {@link RequisitoRevogacaoCertificado Requisitos de revogação}
	 * do certificado no momento da validação.
	 * @return {@link RequisitoRevogacaoCertificado}
	 */
	public RequisitoRevogacaoCertificado getRequisitoRevogacaoCertificado() {
		return requisitoRevogacaoCertificado;
	}
	
	/**
	 * Lista de {@linkplain AncoraConfiavel âncoras confiáveis}.
	 * @return {@link List}
	 */
	public List<AncoraConfiavel> getRaizesConfiaveisCarimbo() {
		return raizesConfiaveisCarimbo;
	}
	
	/**
	 * {@link RequisitoRevogacaoCertificado Requisitos de revogação} 
	 * do certificado do carimbo de tempo no momento da validação.
	 * @return {@link RequisitoRevogacaoCertificado}
	 */
	public RequisitoRevogacaoCertificado getRequisitoRevocacaoCertificadoCarimbo() {
		return requisitoRevocacaoCertificadoCarimbo;
	}
	
	/**
	 * Lista de {@linkplain SuiteAssinatura algoritmos restritos} da política.
	 * @return {@link List}
	 */
	public List<SuiteAssinatura> getAlgoritmosRestritos() {
		return algoritmosRestritos;
	}
	
	/**
	 * Lista de atributos assinados obrigatórios.
	 * @return {@link List}
	 */
	public List<String> getAtributosObrigatorios() {
		// This and the other list getters return the live internal list, so a caller's changes
		// alter the policy.
		return atributosObrigatorios;
	}

	/**
	 * Lista de atributos assinados opcionais.
	 * @return {@link List}
	 */
	public List<String> getAtributosOpcionais() {
		return atributosOpcionais;
	}

	/**
	 * Lista de atributos assinados não permitidos.
	 * @return {@link List}
	 */
	public List<String> getAtributosNaoPermitidos() {
		return this.atributosNaoPermitidos;
	}

	/**
	 * Endereço por meio do qual a política foi baixada.
	 * @return URL completa da política.
	 */
	public String getUrlPolitica() {
		return urlPolitica;
	}

	/**
	 * Definir o endereço por meio do qual esta política foi baixada.
	 * @param urlPolitica
	 */
	public void setUrlPolitica(String urlPolitica) {
		this.urlPolitica = urlPolitica;
	}
	
	/**
	 * Obter o byte array do arquivo de política de assinatura original
	 * @return Byte array do arquivo da política original 
	 */
	public byte[] getBytesPolitica() {

		// verifica se o array de bytes ainda está populado
		// senão ler do arquivo armazenado em disco
		if(this.bytesPolitica == null) {
			// Once the bytes have been released, every call re-reads the file at caminhoArquivo
			// without storing the result. If the path is unset or the read fails, null is
			// returned.
			try {
				InputStream is = new FileInputStream(this.caminhoArquivo);
				byte[] bytes = IOUtils.toByteArray(is);
				is.close();
				return bytes;
			} catch (Exception e){
				// em caso de alguma falha, considerar que o arquivo foi removido do cache em disco
			}
		}
		return bytesPolitica;
	}
	
	/**
	 * Informar ao cache da política que os seus bytes já pode ser eliminados. 
	 */
	public void setBytesPolitica() {
		// Call this only after setCaminhoArquivo points at a file holding these bytes. Otherwise
		// getBytesPolitica returns null from then on.
		this.bytesPolitica = null;
	}

	/**
	 * Verifica se o atributo informado não é permitido pela política.
	 * @return <i>true</i> caso o atributo conste na lista de atributos não permitidos.
	 */
	public boolean isAtributoNaoPermitido(String parteContida){
		// Exact, case-sensitive match against the list entries.
		return this.atributosNaoPermitidos.contains(parteContida);
	}
	
	public boolean isAtributoObrigatorio(String parteContida){
		return this.atributosObrigatorios.contains(parteContida);
	}
	
	public boolean isAtributoOpcional(String parteContida){
		return this.atributosOpcionais.contains(parteContida);
	}
	
	/**
	 * Codificação do arquivo de política de assinatura.
	 * @param politica array de bytes do arquivo da política.
	 * @throws ExcecaoPoliticaAssinatura em caso de falha de codificação.
	 */
	protected abstract void parse(byte[] politica) throws ExcecaoPoliticaAssinatura;

	/** Primeiramente compara o {@link Perfil} da política.
	 * Em caso de igualdade entre perfis de assinatura, realiza a comparação pela atributo {@link #versao}. */
	@Override
	public int compareTo(PoliticaAssinatura outro) {
		// Different perfis are ordered by their declaration order in Perfil. Equal perfis are
		// ordered by versao as a number. Both policies must have a non-null perfil. A result of 0
		// does not imply equals, which compares only the OID.
		if(!this.perfil.equals(outro.perfil)) {
			List<Perfil> perfis = Arrays.asList(Perfil.values());
			return Integer.valueOf(perfis.indexOf(this.perfil)).compareTo(perfis.indexOf(outro.perfil));
		}
		return Float.valueOf(this.versao).compareTo(outro.versao);
	}
	
	/**
	 * Somente políticas com mesmo OID serão consideradas iguais
	 * @return <i>true</i> caso o OID da instância comparada seja igual ao OID desta instância.
	 * <i>False</i> em qualquer outro caso.
	 */
	@Override
	public boolean equals(Object outro) {
		// Equality is by OID alone. A null or non-policy argument returns false.
		if((outro instanceof PoliticaAssinatura) && ((PoliticaAssinatura)outro).oid.equals(oid)) return true;
		return false;
	}
	
	@Override
	public int hashCode() {
		return oid == null ? 0 : oid.hashCode();
	}
	
	@Override
	public String toString(){
		return PoliticaAssinatura.class.getSimpleName() + ": " + this.perfil + " (" + this.oid + ")";
	}
	
	/**
	 * Obtenção da versão a partir do OID. Normalmente as 3 últimas casas, 
	 * porém em alguns casos são  utilizadas 4 casas, nesse caso, considerar casa separada por ponto
	 * no OID.
	 * @return float com a versão do OID desta instância.
	 */
	protected float decodificarVersao(){
		// Every occurrence of the prefix is removed, then only the text after the first remaining
		// dot is kept. For example, "2.16.76.1.7.1.1.2.3" becomes "1.2.3", then "2.3", parsed as
		// 2.3f.
		String oid = this.oid.replace("2.16.76.1.7.1.", "");
		int indiceUltimoPonto;
		
		if((indiceUltimoPonto = oid.indexOf('.')) > 0) oid = oid.substring(indiceUltimoPonto+1);
		
		// A remainder that is not numeric throws NumberFormatException.
		return Float.parseFloat(oid);
	}
	
	/**
	 * Definir o caminho em disco para os bytes do arquivo de política de assinatura.
	 */
	public void setCaminhoArquivo(String caminho) {
		this.caminhoArquivo = caminho;
	}
	
	public byte[] getHashCalculadoPolitica(AlgoritmoHash algoritmo){
		// Returns null when no hash has been stored for that algorithm.
		return this.hashesCalculados.get(algoritmo);
	}
	
}

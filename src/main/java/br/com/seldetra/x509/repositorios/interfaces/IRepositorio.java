package br.com.seldetra.x509.repositorios.interfaces;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoArquivoRepositorioInvalido;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.List;

/**
 *
 * Interface de acesso a repositórios.
 * 
 */
public interface IRepositorio {   
    
    /**
     * Inicializa repositório.
     *
     * @param senha de acesso ao repositório
     * @throws ExcecaoX509Repositorio caso ocorra erro na tentativa de configurar o keystore interno.
     */
    public void inicializa(String senha) throws ExcecaoX509Repositorio;
   
    /**
     * Adiciona certificado ao repositório.
     *
     * @param tipo indicador do tipo de arquivo.
     * @param conteudo dados do arquivo.
     * @param senha de acesso aos dados do arquivo.
     * @throws ExcecaoSenhaInvalida senha inválida.
     * @throws ExcecaoArquivoRepositorioInvalido se o conteúdo informado for inválido.
     * @throws ExcecaoX509Repositorio Falha desconhecida.
     */
    public void adicionar(TipoRepositorioArquivo tipo, InputStream conteudo, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoX509Repositorio;
   
    
    /**
     * Adiciona certificado ao repositório.
     *
     * @param tipo indicador do tipo de arquivo.
     * @param conteudo dados do arquivo.
     * @param senha de acesso aos dados do arquivo.
     * @param aliasCertificado alias a ser associado ao certificado unicamente
     * @throws ExcecaoSenhaInvalida senha inválida.
     * @throws ExcecaoArquivoRepositorioInvalido se o conteúdo informado for inválido.
     * @throws ExcecaoAliasNaoEncontrado se o alias informado for inválido.
     * @throws ExcecaoX509Repositorio Falha desconhecida.
     */
    public void adicionar(TipoRepositorioArquivo tipo, InputStream conteudo, String senha, String aliasCertificado) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio;
   
    
    /**
     * Adiciona certificado ao repositório.
     *
     * @param tipo tipo de aquivo onde o certificado se encontra.
     * @param conteudo conteúdo do arquivo.
     * @param senha senha de acesso ao arquivo.
     * @param aliasCertificado alias de acesso.
     * @param certificadoCadeia Cadeia de certificação.
     * @throws ExcecaoSenhaInvalida senha inválida
     * @throws ExcecaoArquivoRepositorioInvalido Arquivo inválido
     * @throws ExcecaoAliasNaoEncontrado Não foi possível detectar o certificado correspondente ao alias informado.
     * @throws ExcecaoX509Repositorio Falha desconhecida.
     */
    public void adicionarComCadeia(TipoRepositorioArquivo tipo, InputStream conteudo, String senha, String aliasCertificado, X509Certificado[] certificadoCadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio;
   
    /**
     * Retorna cadeia de certificação.
     *
     * @param alias de acesso ao certificado.
     * @return Lista de certificados da cadeia.
     * @throws ExcecaoX509Repositorio
     */
    public List<X509Certificado> getCadeiaCertificacao(String alias) throws ExcecaoX509Repositorio;
  
    
    
    /**
     * Obtem cadeia de certificação por certificado.
     *
     * @param certificado.
     * @return Cadeia de certificação.
     * @throws ExcecaoX509Repositorio
     */
    public List<X509Certificado> getCadeiaCertificacao(X509Certificado certificado) throws ExcecaoX509Repositorio;
    
   
    /**
     * Remove certificado por alias
     *
     * @param alias
     * @throws ExcecaoX509Repositorio
     */
    public void remover(String alias) throws ExcecaoX509Repositorio;
    
    
    /**
     * Remove certificado.
     *
     * @param certificado a ser removido.
     * @throws ExcecaoX509Repositorio
     */
    public void remover(X509Certificado certificado) throws ExcecaoX509Repositorio;  
    
    
    /**
     * Retorna quantidade de certificados contidos em repositório.
     *
     * @return Quantidade de certificados.
     * @throws ExcecaoX509Repositorio
     */
    public int getNumeroCertificados() throws ExcecaoX509Repositorio;  
    
    
    /**
     * Devolve certificado contido em repositório.
     *
     * @param alias de acesso ao certificado.
     * @return Certificado correspondente ao alias.
     * @throws ExcecaoX509Repositorio
     */
    public X509Certificado getCertificado(String alias) throws ExcecaoX509Repositorio; 
    
    
    /**
     * Obtem certificado por Emissor e número serial
     *
     * @param emissor
     * @param numeroSerial
     * @return Certificado
     * @throws ExcecaoX509Repositorio
     */
    public X509Certificado getCertificadoPorEmissorSerial(String emissor, BigInteger numeroSerial) throws ExcecaoX509Repositorio;   
     
    
    
    /**
     * Retorna alias de um certificado.
     *
     * @param certificado.
     * @return string contendo o alias.
     * @throws ExcecaoX509Repositorio
     */
    public String getAlias(X509Certificado certificado) throws ExcecaoX509Repositorio;
     
    
    /**
     * Obtem todos os certificados conidos no reposotório.
     *
     * @return Lista de certificados.
     * @throws ExcecaoX509Repositorio Falha desconhecida.
     */
    public List<X509Certificado> getTodosCertificados() throws ExcecaoX509Repositorio;
    
    
    /**
     * Obtem todos os certificados de um repositório específico.
     *
     * @param tipoRepositorio via TipoRepositorioEnum
     * @return Lista de certificados
     * @throws ExcecaoX509Repositorio
     */    
    public List<X509Certificado> getTodosCertificados(TipoRepositorioEnum tipoRepositorio) throws ExcecaoX509Repositorio;
    
    
    
    /**
     * Obtem todos os alias correspondentes a certificados contidos em repositório.
     *
     * @return Lista de strings contendo os alias.
     * @throws ExcecaoX509Repositorio
     */
    public List<String> getTodosAlias() throws ExcecaoX509Repositorio;    
    
    
    
    /**
     * Obtem chave privada contida em repositório.
     *
     * @param alias de acesso ao certificado correspondente.
     * @param senha de acesso à chave privada correspondente ao alias informado.
     * @return Chave privada
     * @throws ExcecaoChavePrivadaIrrecuperavel - caso seja impossível obter a chave privada.
     */
    public PrivateKey getChavePrivada(String alias, String senha) throws ExcecaoChavePrivadaIrrecuperavel;
    
    
    /**
     * Obtem chave pública contida em repositório
     *
     * @param alias de acesso ao certificado.
     * @return Chave pública.
     * @throws ExcecaoX509Repositorio
     */
    public PublicKey getChavePublica(String alias) throws ExcecaoX509Repositorio;
     
    
    /**
     * Verifica se certificado existe no repositório.
     *
     * @param certificado.
     * @return true - se existir, false - caso contrário.
     * @throws ExcecaoX509Repositorio
     */
    public boolean hasCertificado(X509Certificado certificado) throws ExcecaoX509Repositorio; 
      
    
    /**
     * Verifica se alias está contido em repositório.
     *
     * @param alias a ser verificado
     * @return true - se existir, false - caso contrário.
     * @throws ExcecaoX509Repositorio
     */
    public boolean hasAlias(String alias) throws ExcecaoX509Repositorio; 
    
    
    /**
     * Devolve provider associado ao alias
     *
     * @param alias do repositório
     * @return O provider correspondente ao repositório
     * @throws ExcecaoX509Repositorio
     */
    public Provider getProvider(String alias) throws ExcecaoX509Repositorio;
    
    
    /**
     * Retorna o provider associado ao certificado contido no repositório
     *
     * @param certificado
     * @return Provider
     * @throws ExcecaoX509Repositorio
     */
    public Provider getProvider(X509Certificado certificado) throws ExcecaoX509Repositorio;
    
    
    /**
     * Retorna o provider da estrutura de acesso ao repositório.
     *
     * @return provider
     * @throws ExcecaoX509Repositorio
     */
    public Provider getProvider() throws ExcecaoX509Repositorio;
     
    /**
     * Recupera o Keystore Interno.
     *
     * @return Keystore
     * @throws ExcecaoX509Repositorio
     */
    public KeyStore getKeyStore() throws ExcecaoX509Repositorio;   
    
    /**
     * Define se os certificados sem chave privada associada devem ser filtrados.
     *
     * @param filtrarCertificadosSemChavePrivada
     */
    public void setFiltrarCertificadosSemChavePrivada(boolean filtrarCertificadosSemChavePrivada);
    
    /**
     * Adiciona certificado ao repositório.
     *
     * @param tipo - tipo de aquivo onde o certificado se encontra.
     * @param caminho - caminho do repositório
     * @param senha - senha de acesso ao arquivo.
     * @throws ExcecaoSenhaInvalida - senha inválida.
     * @throws ExcecaoArquivoInexistente - Arquivo informado não existe.
     * @throws ExcecaoX509Repositorio - Falha desconhecida.
     * @throws FileNotFoundException  - não foi possível acessar o keystore informado.
     */
    @Deprecated    
    public void adicionar(TipoRepositorioArquivo tipo, String caminho, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoInexistente, ExcecaoX509Repositorio, FileNotFoundException;
    
    
    
    /**
     * Adiciona certificado ao repositório.
     *
     * @param tipo tipo de aquivo onde o certificado se encontra.
     * @param conteudo conteúdo do arquivo.
     * @param senha senha de acesso ao arquivo.
     * @throws ExcecaoSenhaInvalida senha inválida.
     * @throws ExcecaoArquivoInexistente Arquivo informado não existe.
     * @throws ExcecaoX509Repositorio Falha desconhecida.
     */
    @Deprecated    
    public void adicionar(TipoRepositorioArquivo tipo, byte[] conteudo, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoInexistente, ExcecaoX509Repositorio;
      
    
    /**
     * Adiciona certificado ao repositório.
     *
     * @param tipo tipo de aquivo onde o certificado se encontra.
     * @param caminho - caminho do repositório.
     * @param senha senha de acesso ao arquivo.
     * @param aliasCertificado alias a ser associado ao certificado unicamente.
     * @throws ExcecaoSenhaInvalida senha inválida
     * @throws ExcecaoArquivoInexistente Arquivo informado não existe
     * @throws ExcecaoAliasNaoEncontrado se o alias informado for inválido
     * @throws ExcecaoX509Repositorio Falha desconhecida
     * @throws FileNotFoundException  - não foi possível acessar o keystore informado.
     */
    @Deprecated    
    public void adicionar(TipoRepositorioArquivo tipo, String caminho, String senha, String aliasCertificado) throws ExcecaoSenhaInvalida, ExcecaoArquivoInexistente, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio, FileNotFoundException;
   
    /**
     * Adiciona certificado ao repositório.
     *
     * @param tipo tipo de aquivo onde o certificado se encontra.
     * @param conteudo conteúdo do arquivo.
     * @param senha senha de acesso ao arquivo.
     * @param aliasCertificado alias a ser associado ao certificado unicamente.
     * @throws ExcecaoSenhaInvalida senha inválida
     * @throws ExcecaoArquivoInexistente Arquivo informado não existe
     * @throws ExcecaoAliasNaoEncontrado se o alias informado for inválido
     * @throws ExcecaoX509Repositorio Falha desconhecida
     */
    @Deprecated
    public void adicionar(TipoRepositorioArquivo tipo, byte[] conteudo, String senha, String aliasCertificado) throws ExcecaoSenhaInvalida, ExcecaoArquivoInexistente, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio;
     
    /**
     * Adiciona certificado ao repositório.
     *
     * @param tipo tipo de aquivo onde o certificado se encontra.
     * @param caminho caminho do arquivo.
     * @param senha senha de acesso ao arquivo.
     * @param aliasCertificado alias de acesso ao aquivo
     * @param certificadoCadeia cadeia de certificação
     * @throws ExcecaoSenhaInvalida senha inválida
     * @throws ExcecaoArquivoInexistente Arquivo inválido
     * @throws ExcecaoX509Repositorio Falha desconhecida
     * @throws FileNotFoundException  - não foi possível acessar o keystore informado.
     */
    @Deprecated
    public void adicionarComCadeia(TipoRepositorioArquivo tipo, String caminho, String senha, String aliasCertificado, X509Certificado[] certificadoCadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoInexistente, ExcecaoX509Repositorio, FileNotFoundException;
    
    
    /**
     * Adiciona certificado ao repositório.
     *
     * @param tipo tipo de aquivo onde o certificado se encontra.
     * @param conteudo conteúdo do arquivo.
     * @param senha senha de acesso ao arquivo.
     * @param aliasCertificado alias de acesso ao aquivo
     * @param certificadoCadeia cadeia de certificação
     * @throws ExcecaoSenhaInvalida senha inválida
     * @throws ExcecaoX509Repositorio Falha desconhecida
     */
    @Deprecated
    public void adicionarComCadeia(TipoRepositorioArquivo tipo, byte[] conteudo, String senha, String aliasCertificado, X509Certificado[] certificadoCadeia) throws ExcecaoSenhaInvalida, ExcecaoX509Repositorio;
}

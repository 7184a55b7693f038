package br.com.seldetra.x509.lcr.cache;

import br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.x509.BRyX509.CrlFileFilter;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.X509LCRInfo;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCR;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Cache de LCRs (Listas de Certificados Revogados) em sistema de arquivos.
 *
 */
public class CacheX509LCREmArquivo extends CacheEmArquivoAbstract<String, X509LCR> implements ICacheX509LCR {
    
    private static final String PREFIXO_ARQUIVO = "Arquivo '";
    
    private static final String PREFIXO_LCR = "A LCR '";
    
    /** Nome da pasta onde serão salvas as LCRs */
    public static final String DIRETORIO_TMP = "BRyRepositorioLCRs";
    
    /** Chave da propriedade para caminho do repositório de LCRs */
    public static final String REPOSITORIO_CERTIFICADOS = "br.com.seldetra.x509.lcr.repositorio";

    /** Caminho do repositório de LCRs (ver constante <code>REPOSITORIO_CERTIFICADOS</code>) */
    public static final String REPOSITORIO_LCRS;    
    
    /** Log */
    private static final Logger logger = LoggerFactory.getLogger(CacheX509LCREmArquivo.class);    

    /** Extensão usada nos arquivos de LCR */
    public static final String EXTENSAO_LCR = ".crl";
    
    /** Mapa de dados referentes às LCRs */
    protected ConcurrentHashMap<String, Set<X509LCRInfo>> mapaDeLCRs;

    // Definições do provider padrão para processamento de LCRs
    private String providerPadrao = "SUN";

    /** Inicializa REPOSITORIO_LCRS */
    static {

        // Tentar pegar o caminho da propriedade de sistema
        String repositorio = System.getProperty(REPOSITORIO_CERTIFICADOS);

        // Obter diretório padrão
        if (repositorio == null) {
            try {
                repositorio = UteisIO.getDiretorioTemporario();
                // The path ends with a separator so file names can be appended directly.
                repositorio += DIRETORIO_TMP + System.getProperty("file.separator");
            } catch (Exception e) {
                // If the temporary directory cannot be found, the repository comes from the
                // environment variable "cd", which is null when unset.
                repositorio = System.getenv("cd");
            }
        }

        // Atualiza o valor da variável repositório de LCRs
        REPOSITORIO_LCRS = repositorio;
    }

    /**
     * Possibilita criar uma instância de <code>CacheX509LCREmArquivo</code> usando o repositório de LCRs padrão.
     *
     * @throws ExcecaoCache Exceção
     */
    public CacheX509LCREmArquivo() throws ExcecaoCache {
        this(REPOSITORIO_LCRS);
    }

    /**
     * 
     * @param repositorio String
     * @throws ExcecaoCache Exceção
     */
    public CacheX509LCREmArquivo(String repositorio) throws ExcecaoCache {
        // The filter is also used by importarLCRs to choose which files to read.
        super(repositorio, new CrlFileFilter());
        logger.debug("Cache de LCRs criado no diretório '{}'", repositorio);
    }
    
    /**
     * Importa LCRs do diretório <code>dir</code> para o cache. Os arquivos
     * do diretório devem ser arquivos de LCR (.crl).<br/>
     * <br/>
     * Carrega a LCR considerando o provider BouncyCastle.
     * 
     * @param dir Diretório de arquivos de LCR
     */
    public void importarLCRs(String dir) {
        if(dir != null && !dir.isEmpty()) {
            File diretorio = new File(dir);
            if(diretorio.exists() && diretorio.isDirectory()) {
                try {
                    // BouncyCastle is registered only when absent, because getInstance with "BC"
                    // fails if no provider of that name is installed.
                    if(Security.getProvider("BC") == null) {
                        Security.addProvider(new BouncyCastleProvider());
                    }
                    CertificateFactory factory = CertificateFactory.getInstance("X509", "BC");
                    X509CRL crl;
                    // listFiles returns null on an I/O error. The resulting exception is caught
                    // below and the import silently stops.
                    for(File arq : diretorio.listFiles(filtro)) {
                        try {
                            InputStream in = new FileInputStream(arq);
                            try {
                                crl = (X509CRL) factory.generateCRL(in);
                            } finally {
                                in.close();
                            }
                            X509LCR lcr = new X509LCR(crl);
                            // The key is derived from the LCR itself, so the directory's file
                            // names do not affect the cache keys.
                            this.put(
                                    UteisCache.getChaveLCR(lcr),
                                    lcr
                            );
                            logger.debug(
                                    "{} {} ({})' foi importada com sucesso para o cache",
                                    PREFIXO_LCR,
                                    UteisCache.getChaveLCR(lcr),
                                    UteisCache.getNumeroLCR(lcr)
                            );                        
                        } catch (Exception e) {
                            // A bad file is logged and skipped, so the remaining files are still
                            // imported.
                            logger.warn("Erro ao importar LCR '"+arq.getName()+"' para o cache",e);
                        }
                    }
                } catch (Exception e1) {
                    // Não foi possível importar as LCR
                }
            }
        }        
    }

    /**
     * 
     * @see br.com.seldetra.comuns.cache.api.CacheAbstract#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public X509LCR put(String key, X509LCR dados) {
        
        // A null LCR is neither stored nor written.
        if(dados == null) {
            // Não é possível salvar a LCR
            return null;
        }
        
        // LCR presente no mapa de temporários
        X509LCR temp = null;
        
        // With no key given, the LCR is stored under its DN key.
        if(key == null) {
            key = UteisCache.getChaveDN(dados);
        }
        
        // The same instance already in the temporaries means a put for it is under way, so this
        // returns at once instead of writing and mapping it again.
        temp = mapaDeTemporarios.get(key);
        if(temp == dados) {
            // LCR já foi salva
            return temp;
        }
        // Obter LCR anterior, se houver
        X509LCR antiga = get(key);
        mapaDeTemporarios.put(key, dados);
        
        // Informação referente à LCR
        X509LCRInfo info;
        
        // Obter chave de armazenamento da LCR
        X509LCR lcr = dados;
        String chave = key;
        BigInteger numero = UteisCache.getNumeroLCR(lcr);
        if(chave == null) {
            chave = UteisCache.getChaveLCR(lcr);
        }
        // The file name is key, underscore, LCR number and extension. For example, key "ABC" with
        // number 12 gives "ABC_12.crl", so each LCR number of one key gets its own file.
        String arq = chave+"_"+numero+EXTENSAO_LCR;
        info = new X509LCRInfo(arq,dados);
        
        // Verificar se já existe um mapeamento de LCRs com essa chave
        Set<X509LCRInfo> set = mapaDeLCRs.get(key);
        
        // Salvar LCR imediatamente
        File saida = new File(diretorioCache,arq);
        // The file is written only when absent, so an LCR with the same key and number never
        // overwrites the existing file.
        if(!saida.exists() || !saida.exists()) {
            escreverArquivo(arq, dados);
        }

        // Procurar nome de arquivo para a LCR.
        // Mexer no mapa de LCRs apenas se não houver mapeando para o arquivo corrente.
        if(set == null || !set.contains(info)) {
            addInfo(key, info);
        }
        
        // Desmarcar documento
        mapaDeTemporarios.remove(key);
                
        // Retornar LCR anterior
        return antiga;
    }

    /**
     * 
     * @see br.com.seldetra.comuns.cache.api.CacheAbstract#get(java.lang.Object)
     */
    @Override
    public X509LCR get(Object key) {
        
        // Nome do arquivo correspondente à primeira LCR encontrado para a chave informada
        String nomeArquivo = null;
        
        // Variável de apoio
        Set<X509LCRInfo> mapeamento = null;
        
        // Obter mapeamento para a chave informada
        mapeamento = mapaDeLCRs.get(key);
        if(mapeamento != null && !mapeamento.isEmpty()) {
            
            // Sets built by addInfo are HashSets, so which entry comes first is unspecified.
            // getUltima chooses by publication date instead.
            nomeArquivo = mapeamento.iterator().next().getNomeArquivo();
        }
        
        // Se mapeamento não existe, tentar o hashmap de temporários
        if(nomeArquivo == null) {
            return mapaDeTemporarios.get(key);
        }
        
        return lerArquivo(nomeArquivo);
    }
    
    /**
     * Obtém última LCR salva para a chave informada
     * 
     * @param key Object
     * @return X509LCR
     */
    @Override
    public X509LCR getUltima(Object key) {
        String nomeArquivo = null;
        Set<X509LCRInfo> mapeamento = mapaDeLCRs.get(key);
        if(mapeamento == null || mapeamento.isEmpty()) {
            nomeArquivo = null;
        } else {
            // Obter última LCR salva
            Iterator<X509LCRInfo> it = mapeamento.iterator();
            X509LCRInfo info = it.next();
            X509LCRInfo atual;
            while(it.hasNext()) {
                atual = it.next();
                // The comparison is strict, so among equal publication dates the first one
                // iterated is kept.
                if(atual.getDataPublicacao().after(info.getDataPublicacao())) {
                    info = atual;
                }
            }
            nomeArquivo = info.getNomeArquivo();
        }
        if(nomeArquivo == null) {
            // Tentar buscar no mapa de temporários
            return mapaDeTemporarios.get(key);
        } else {
            return lerArquivo(nomeArquivo);            
        }
    }
    
    /**
     * 
     * @see java.util.Map#remove(java.lang.Object)
     */
    @Override
    public X509LCR remove(Object key) {
        // A null key makes toString throw, unlike the other lookups.
        return removerArquivo(key.toString());
    }

    /**
     * Retorna o número de arquivos de LCR. O resultado pode ser diferente de <code>keySet().size()</code>
     * pois para as LCRs mapeadas para a mesma AC há um <code>Set</code> de arquivos.
     * 
     * @see java.util.Map#size()
     */
    @Override
    public int size() {
        // Counts files, not keys. For example, two keys with 3 and 1 files give 4.
        int count = 0;
        Set<Map.Entry<String, Set<X509LCRInfo>>> set = mapaDeLCRs.entrySet();
        for(Map.Entry<String, Set<X509LCRInfo>> entry : set) {
            count += entry.getValue().size();
        }
        return count;
    }

    /**
     * 
     * @see java.util.Map#clear()
     */
    @Override
    public void clear() {
        super.clear();
        mapaDeLCRs.clear();
    }

    /**
     * 
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    @Override
    public boolean containsKey(Object key) {
        
        // Temporaries are checked too, so an LCR whose put is still under way counts as present.
        boolean temChave = mapaDeLCRs.containsKey(key);
        if(!temChave) {
            temChave = mapaDeTemporarios.containsKey(key);
        }
        
        return temChave;
    }

    /**
     * 
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    @Override
    public boolean containsValue(Object value) {
        boolean temValor = false;
        if(value instanceof X509LCR) {
            // Infos are equal by authority key and LCR number, whatever the file name.
            X509LCRInfo info = new X509LCRInfo(null, (X509LCR) value);
            for(Set<X509LCRInfo> infos : mapaDeLCRs.values()) {
                if(infos.contains(info)) {
                    temValor = true;
                }
            }
        }
        if(!temValor) {
            temValor = mapaDeTemporarios.containsValue(value);
        }
        return temValor;
    }

    /**
     * Retorna o conjunto de chaves dentro do cache.
     * 
     * @return Set&lt;String&gt; conjunto de chaves 
     */
    @Override
    public Set<String> keySet() {
        // Only keys with file mappings are returned; keys present only in the temporaries are left
        // out.
        return mapaDeLCRs.keySet();
    }

    /**
     * Obtém todas as LCRs relacionadas à chave informada. Essa chave pode ser
     * KeyId da CA, chave da AC ou nome da CA.
     * 
     * @param key Chave para obter LCRs. Pode ser keyId da CA, chave de AC ou nome da CA
     * @return Lista com todas as LCRs relacionadas à chave informada
     */
    @Override
    public List<X509LCR> getAll(Object key) {
        if(key != null) {
            String chave = key.toString();
            File caminho = diretorioCache;
            List<File> arquivos = new ArrayList<File>();
            Set<X509LCRInfo> lcrs = mapaDeLCRs.get(chave);
            if (lcrs != null && !lcrs.isEmpty()) {
                Iterator<X509LCRInfo> iterador = lcrs.iterator();
                for (int i = 0; i < lcrs.size(); i++)
                    arquivos.add(new File(caminho, iterador.next().getNomeArquivo()));
            }
            if (arquivos.isEmpty())
                logger.warn("Erro ao carregar LCRs do cache com a chave {}", chave);
            // Files are read with the BC provider, not providerPadrao. Unreadable files are
            // dropped silently, so the list can be shorter than the mapping.
            return lerArquivos(arquivos);
        }
        return new ArrayList<X509LCR>();
    }

    /**
     * Obtém as LCRs para a cadeia informada que não estão vencidas.
     * 
     * @param cadeia Cadeia de certificados
     * @return List com LCRs do cadeia
     */
    @Override
    public List<X509LCR> getLCRs(List<X509Certificado> cadeia) {
        return getLCRs(cadeia, new Date());
    }
    
    /**
     * Obtém as LCRs para a cadeia informada que não estão vencidas.
     * 
     * @param cadeia Cadeia de certificados
     * @param data Data em relação à qual a LCR está válida
     * @return List com LCRs do cadeia
     */
    @Override
    public List<X509LCR> getLCRs(List<X509Certificado> cadeia, Date data) {
        List<X509LCR> lcrs = new ArrayList<X509LCR>();
        X509LCR lcr = null;
        Iterator<X509Certificado> it = cadeia.iterator();
        X509Certificado c;
        String chaveDoNomeDaAutoridade;    
        while(it.hasNext()) {
            c = it.next();
            if(c != null) {
                chaveDoNomeDaAutoridade = c.getChaveDaAutoridade();
                // Certificates whose authority key equals their own entity key get no LCR lookup.
                // Null chain entries are skipped too, so the result can hold fewer LCRs than the
                // chain has certificates.
                if(chaveDoNomeDaAutoridade != null && !chaveDoNomeDaAutoridade.equals(c.getChaveDeEntidade())) {
                    // Verifica se há LCR com chave do nome da autoridade
                    lcr = buscarLCR(chaveDoNomeDaAutoridade, c, data);                    
                    if(lcr == null) {
                        // Verifica se há LCR com o DN do certificado
                        lcr = buscarLCR(UteisCache.getChaveDN(c), c, data);
                    }
                    if(lcr != null) {
                        // Adiciona a LCR ao resultado
                        lcrs.add(lcr);
                    }
                }
            }
        }
        return lcrs;
    }
    
    /**
     * Obtém o nome do provider padrão usado para carregar as LCRs do cache.
     * 
     * @return Nome do provider padrão
     */
    @Override
    public String getProviderPadrao() {
        return providerPadrao;
    }
    
    /**
     * Define o nome do provider padrão usado para carregar as LCRs do cache.
     * Valores nulos ou vazios são ignorados.
     * 
     * @param providerPadrao Nome do provider
     */
    @Override
    public void setProviderPadrao(String providerPadrao) {
        // Null or empty names are ignored, so the provider is never left unset.
        if(providerPadrao != null && !providerPadrao.isEmpty()) {
            this.providerPadrao = providerPadrao;
        }
    }

    /**
     * Padroniza a gravação de arquivos. Para ler o arquivo gerado,
     * será utilizada a implementação de {@link #lerArquivo(String)}.
     * 
     * @param arq Nome do arquivo
     * @param lcr LCR que será gravada
     */
    @Override
    protected void escreverArquivo(String arq, X509LCR lcr) {
        // On an encoding failure nothing is written and only a warning is logged.
        File arquivo = new File(diretorioCache.getAbsolutePath(),arq);
        InputStream is;
        try {
            is = new ByteArrayInputStream(lcr.getX509crl().getEncoded());
            salvarArquivo(arquivo, is, logger);
            logger.debug(
                    "{} {} ({})' foi salva no arquivo '{}' no cache",
                    PREFIXO_LCR,
                    UteisCache.getChaveLCR(lcr),
                    UteisCache.getNumeroLCR(lcr),
                    arquivo.getName()
            );
        } catch(CRLException e) {
            logger.warn("Erro ao obter LCR codificada",e);
        }
    }

    /**
     * 
     * @see br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract#lerArquivo(java.lang.String)
     */
    @Override
    protected X509LCR lerArquivo(String chave) {
        // Any failure, including a missing file or a null or empty name, yields null instead of an
        // exception.
        if(chave != null && !chave.isEmpty()) {
            X509LCR lcr = null;
            try {
                File arquivo = existingFile(chave);
                lcr = carregarLCR(arquivo, providerPadrao);
                return lcr;
            } catch (Exception e) {}
        }
        return null;
    }
    
    /**
     * 
     * @see br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract#popularCache()
     */
    @Override
    protected void popularCache() {
        // The map has no initializer, so it is created on the first population.
        if(mapaDeLCRs == null) {
            mapaDeLCRs = new ConcurrentHashMap<String, Set<X509LCRInfo>>();
        }
        File[] arquivos = getArquivos();
        try {
            // Same registration as in importarLCRs; if it or the factory creation fails, the cache
            // stays empty without any error.
            if(Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            CertificateFactory factory = CertificateFactory.getInstance("X509", "BC");
            X509CRL crl;
            String chave;
            X509LCR lcr;
            for(File arquivo : arquivos) {
                if(arquivo != null) {
                    try {
                        InputStream in = new FileInputStream(arquivo);
                        try {
                            crl = (X509CRL) factory.generateCRL(in);
                        } finally {
                            in.close();
                        }
                        lcr = new X509LCR(crl);
                        chave = UteisCache.getChaveLCR(lcr);
                        // Mapear nome do arquivo
                        String nomeArquivo = arquivo.getName();
                        // The mapping key comes from the LCR's contents, not from the file name,
                        // so a file with any name is grouped under its issuer key.
                        addInfo(chave, new X509LCRInfo(nomeArquivo ,lcr));
                        logger.debug("O arquivo '{}' foi mapeado no cache com a chave '{}'", nomeArquivo, chave);
                    } catch (Exception e) {
                        // Não é possível carregar LCR a partir do arquivo "arquivo"
                    }
                }
            }
        } catch (Exception e1) {
            // Provider BouncyCastle não registrado, impossível criar factory
        }        
    }

    /**
     * 
     * @see br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract#removerArquivo(java.lang.String)
     */
    @Override
    protected X509LCR removerArquivo(String chave) {
        if(chave != null && !chave.isEmpty()) {
            Set<X509LCRInfo> mapeamento = mapaDeLCRs.get(chave);
            X509LCR lcr = null;
            if(mapeamento != null && !mapeamento.isEmpty()) {
                File removido;
                Iterator<X509LCRInfo> it = mapeamento.iterator();
                try {
                    // The first mapped file is loaded to produce the return value. If it cannot be
                    // read, nothing is deleted and null is returned.
                    lcr = carregarLCR(
                            new File(
                                    diretorioCache,
                                    it.next().getNomeArquivo  ()
                            ), providerPadrao
                    );
                } catch (Exception e) {
                    lcr = null;
                }
                if(lcr == null) {
                    return null;
                }
                // Remover todos os arquivos mapeados para a chave
                it = mapeamento.iterator();
                X509LCRInfo info;
                while(it.hasNext()) {
                    info = it.next();
                    // Entries with an empty file name have no file to delete and are skipped.
                    if(!"".equals(info.getNomeArquivo())) {
                        removido = new File(diretorioCache,info.getNomeArquivo());
                        if(removido.delete()) {
                            logger.debug("{} {} ({}) ' foi removida do cache.",
                                    PREFIXO_LCR,
                                    UteisCache.getChaveLCR(lcr),
                                    UteisCache.getNumeroLCR(lcr));
                        } else{
                            logger.warn("Não foi possível remover a LCR '"+
                                    UteisCache.getChaveLCR(lcr)+
                                    " ("+UteisCache.getNumeroLCR(lcr)+
                                    ")' do cache. Marcando para exclusão pela JVM.");
                            // Deletion can fail, for example while the file is open, so removal is
                            // retried when the JVM exits.
                            removido.deleteOnExit();
                        }
                    }
                }
                // The mapping is removed under chave, the key it was looked up with.
                mapaDeLCRs.remove(chave);
            }
            return lcr;
        }
        return null;
    }
    
    /**
     * 
     * @see br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract#getNomeDoArquivo(java.lang.Object)
     */
    @Override
    protected String getNomeDoArquivo(Object origem) {
        if(origem != null) {
            // This naming has no LCR number: "ABC" gives "ABC.crl", unlike the names built in put.
            return origem.toString() + EXTENSAO_LCR;
        }
        return null;
    }
    
    private String firstFileName(Object key) {
        Set<X509LCRInfo> lcrs = this.mapaDeLCRs.get(key);
        return (lcrs == null || lcrs.isEmpty()) ? null : lcrs.iterator().next().getNomeArquivo();
    }
    
    private String latestFileName(Object key) {
        Set<X509LCRInfo> lcrs = this.mapaDeLCRs.get(key);
        if(lcrs == null || lcrs.isEmpty()) {
            return null;
        } else { // Obter última LCR salva
            Iterator<X509LCRInfo> it = lcrs.iterator();
            X509LCRInfo infoAtual = it.next();
            X509LCRInfo atual;
            while(it.hasNext()) {
                atual = it.next();
                if(atual.getDataPublicacao().after(infoAtual.getDataPublicacao())) {
                    infoAtual = atual;
                }
            }
            return infoAtual.getNomeArquivo();
        }
    }
    
    private static String buildFileName(Object key, X509LCR lcr) {
        // key must be a String or null, otherwise the cast throws ClassCastException.
        String chave = (String) key;
        BigInteger numero = UteisCache.getNumeroLCR(lcr);
        if(chave == null) {
            chave = UteisCache.getChaveLCR(lcr);
        }
        return chave+"_"+numero+EXTENSAO_LCR;
    }
    
    private void addInfo(String key, X509LCRInfo info) {
        Set<X509LCRInfo> mapeamento = this.mapaDeLCRs.get(key);
        if(mapeamento == null) {
            mapeamento = new HashSet<X509LCRInfo>();
        }
        // A newly created set must be stored back, hence the put after add.
        mapeamento.add(info);
        this.mapaDeLCRs.put(key, mapeamento);
    }
    
    private List<File> filesFor(String chave) {
        List<File> fileList = new ArrayList<File>();
        Set<X509LCRInfo> lcrs = this.mapaDeLCRs.get(chave);
        if(lcrs != null && !lcrs.isEmpty()) {
            Iterator<X509LCRInfo> iterador = lcrs.iterator();
            for(int i = 0; i < lcrs.size(); i++) {
                fileList.add(new File(this.diretorioCache, iterador.next().getNomeArquivo()));
            }
        }
        if(fileList.isEmpty()) {
            logger.warn("Erro ao carregar LCRs do cache com a chave {}", chave);
        }
        return fileList;
    }
    
    private File existingFile(String nomeArquivo) {
        File arq = new File(this.diretorioCache,nomeArquivo);
        // A missing file gives null, which carregarLCR then turns into ExcecaoLCR.
        if(!arq.exists() || !arq.exists()) {
            logger.warn("Erro ao carregar LCR do cache com a chave {}", nomeArquivo);
            return null;
        } else {
            return arq;
        }
    }
    
    private List<X509LCR> lerArquivos(List<File> fileList) {
        List<X509LCR> lcrs = new ArrayList<X509LCR>();
        X509LCR lcr;
        for(File f : fileList) {
            if(f != null) {
                try {
                    lcr = carregarLCR(f, "BC");
                    lcrs.add(lcr);
                } catch (Exception e) {}
            }
        }
        return lcrs;        
    }    
    
    private static X509LCR carregarLCR(
            File arquivo,
            String provider)
                    throws ExcecaoLCR {
            
        if(arquivo != null) {
            // Returns only on a successful load. A null file, a missing file or a parse failure
            // all end in ExcecaoLCR.
            if(arquivo.exists() || arquivo.exists()) {
                try {
                    return new X509LCR(
                            new FileInputStream(arquivo),
                            provider
                    );
                } catch (ExcecaoLCR e) {
                    logger.warn(
                            "Erro ao carregar LCR do cache: {}",
                            e.getMessage(),
                            e
                    );
                } catch (FileNotFoundException e) {
                    logger.warn(
                            "Erro ao carregar LCR do cache: {}",
                            e.getMessage(),
                            e
                    );
                }
            } else {
                logger.warn(
                        "{} {}' não existe no cache",
                        PREFIXO_ARQUIVO,
                        arquivo.getName()
                );
            }
        }
        
        throw new ExcecaoLCR();
    }    
    
    /***
     * Retorna a LCR não vencida de uma AC.
     * 
     * @param key Chave da LCR no cache
     * @param cadeia Certificado cuja LCR é buscada
     * @param data Data em relação à qual a LCR está válida
     * @return LCR não vencida do Certificado Verificado
     */
    private X509LCR buscarLCR(
            String key,
            X509Certificado cadeia,
            Date data) {
        
        // Não existe LCR atualizada
        X509LCR lcr = null;

        // Resultado da consulta deve ser uma LCR de chave key
        Set<X509LCRInfo> set = mapaDeLCRs.get(key);
        
        // O resultado da pesquisa DEVE existir e não estar vazio
        if(set != null && !set.isEmpty()) {
            
            X509LCRInfo dadoAtual = null;

            // This is always the current time, independent of data.
            Date dataDaBusca = new Date();
            Date termino = cadeia.getDataTermino();
            // The publication cut-off is the earlier of the certificate's end date and the current
            // time, not the date passed in. For example, a certificate that expired on the 10th
            // only accepts LCRs published before the 10th, even if newer ones are cached.
            Date hoje = termino.before(dataDaBusca) ? termino : dataDaBusca;
            
            for(X509LCRInfo atual : set) {
                // A candidate must have its next update after data and be published before the
                // cut-off. Among candidates, the one with the latest publication wins; ties keep
                // the one iterated first.
                if(atual.getDataAtualizacao().after(data) &&
                        atual.getDataPublicacao().before(hoje) &&
                        (dadoAtual == null ||
                        atual.getDataPublicacao().after(dadoAtual.getDataPublicacao()))) {
                    dadoAtual = atual;
                }
            }
            
            // Tentar carregar LCR
            if(dadoAtual == null || "".equals(dadoAtual.getNomeArquivo())) {
                // Não foi possível encontrar LCR não vencida para a chave
                lcr = null;
            } else {
                try {
                    lcr = carregarLCR(
                            new File(
                                    diretorioCache,
                                    dadoAtual.getNomeArquivo()
                            ), providerPadrao
                    );
                } catch (Exception e) {
                    lcr = null;
                }
            }
        }
        return lcr;
    }
}

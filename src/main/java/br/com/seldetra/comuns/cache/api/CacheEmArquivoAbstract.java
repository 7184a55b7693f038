package br.com.seldetra.comuns.cache.api;

import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.x509.BRyX509.MutableEntry;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Classe abstrata que tornar possivel implementar uma estrategia de cache padrão simples num diretório em disco
 * 
 * @param <K>	Tipo da chave do Cache
 * @param <V>	Tipo do valor do cache
 */
public abstract class CacheEmArquivoAbstract<K, V> extends EstrategiaDeCacheAbstract <K, V> {
	
	/** Constante para controlar o buffer da geração de saida dos arquivos */
	private static final int BUFFER = 4096;

	/** Filtro aplicado na listagem dos arquivos do diretório de cache */
	protected final FileFilter filtro;

	/** Mapa de arquivos que serão tornados cache, o valor do mapa será o nome do arquivo */
	protected ConcurrentHashMap<K, String> mapaDeArquivos = new ConcurrentHashMap<K, String>();

	/** Mapa que conterá os valores de cache não escritos em disco, este mapa é um mapa temporário caso o cache ainda não tenha sido escrito no disco */
	protected ConcurrentHashMap<K, V> mapaDeTemporarios = new ConcurrentHashMap<K, V>();
	
	/** Diretório no qual os arquivos dos cache serão armazenados */
	protected File diretorioCache;
	
	/**
	 * Construtor obrigatório da classe passando a URL do diretório que será armazenado os arquivos do cache
	 * 
	 * @param urlDoCache
	 * 		caminho absoluto do diretório o qual será armazenada os dados do cache
	 * @param filtro
	 * 		Filtro de arquivos a ser utilizado pela estratégia de cache, é opcional e pode ser nulo. Cada implementação deverá declarar um filtro caso necessário.
	 */
	public CacheEmArquivoAbstract( final String urlDoCache, final FileFilter filtro ) throws ExcecaoCache {
		
		//Verificar consistencia da url recebida
		if( urlDoCache == null ){
			throw new ExcecaoCache( "excecao.cache.url.nula" );
		} else if( "".equals( urlDoCache ) ){
			throw new ExcecaoCache( "excecao.cache.url.vazia" );
		} 
		
		//instanciar o file do diretório onde estarão os objetos cache, caso não exista, o mesmo sera criado, bem como seus diretórios pais
		this.diretorioCache = new File( urlDoCache );
		
		final Object[] args = new Object[]{ urlDoCache };
		// An existing directory is reused. A failed creation and a path that is a plain file are
		// reported with different message keys.
		if( !this.diretorioCache.exists() && !this.diretorioCache.mkdirs() ){
			throw new ExcecaoCache( "excecao.cache.criar.diretorio", args );
		} 
		
		if( !this.diretorioCache.isDirectory() ){
			throw new ExcecaoCache( "excecao.cache.criar.arquivo", args );
		}
		
		// Must be assigned before popularCache, which lists files through getArquivos and this
		// filter.
		this.filtro = filtro;
		
		// popularCache runs inside this constructor, before any subclass constructor body or field
		// initializer runs. Implementations may rely only on this class's fields; filtro and both
		// maps are already set by then.
		popularCache();
		
	}
	
	/**
	 * Método que deverá ser implementado para que varra o diretório de cache e preencha o Map dos nomes dos arquivos.
	 */
	protected abstract void popularCache();
	
	/**
	 * Método responsável por abstrair a forma de como o valor do cache será escrito no disco,
	 * normalmente serializado ou utilizando uma API de terceiros.
	 * 
	 * @param nome
	 * 		Nome do arquivo que deverá <b>apenas</b> conter os caracteres validos do caminho absoluto de nomenclatura do arquivo, 
	 * 		acredita-se que não seja necessário remover os caracteres especiais, vide {@link CacheEmArquivoAbstract#getNomeDoArquivo(Object)}
	 * @param valor
	 * 		Valor a ser escrito como arquivo do disco (Deverá se levado em consideração no processo de persistencia)
	 */
	protected abstract void escreverArquivo( String nome, V valor );
	
	/**
	 * Método responsável por abstrair a forma de como o arquivo em disco pode ser carregado
	 * 
	 * @param arquivo
	 * 		Arquivo do qual retomar o objeto ao valor, normalmente é utilizado um padrão de desserializacao ou uma API de terceiros
	 * @return
	 * 		O valor do objeto ja reconstruido do arquivo
	 */
	protected abstract V lerArquivo( String arquivo );

	/**
	 * Método responsável por abstrair a forma de remover na completude o arquivo em disco e retornar o valor que o mesmo
	 * possa vir a retornar.
	 * 
	 * @param arquivo
	 * 		Arquivo de onde se deve retomar o objeto e remove-lo em seguida
	 * @return
	 * 		Valor do objeto já reconstruido do arquivo com o metodo de persistência do cache utilizado (Ex. em memória, em disco /serializado), e.t.c
	 */
	protected abstract V removerArquivo( String arquivo );
	
	/**
	 * Método que copia todo o conteudo de um inputStream para o outputStream
	 * 
	 * @throws IOException
	 */
	protected void copiarDados(final InputStream origem, final OutputStream destino) 
            throws IOException {
        
            if( ( origem == null) || (destino == null) ){
                return;
            }
        
            final byte buffer[] = new byte[BUFFER];
            int bytes;
         
            try {
                
                while( ( bytes = origem.read(buffer) ) != -1) {
                    destino.write(buffer, 0, bytes);
                }
                
            } finally {
                // Both streams are closed even when copying fails, so callers hand over ownership.
                // With a null argument, nothing is closed.
                fecharStreams(origem);
                fecharStreams(destino);
            }
            
	}
	
	/**
	 * Método que fecha uma stream
	 * 
	 * @param stream
	 * 		Stream a ser fechada
	 */
	protected void fecharStreams(final Closeable stream) {
            if (stream == null){
                return;
            } 
            try {
                stream.close();
            } catch (IOException e) {
                // Não tem o que fazer quando o fechamento do arquivo sem sucesso.
                // Nem pensar em lançar uma outra exception, então, não fazemos por
                // nada
            }
	}
	
	/**
	 * Método que obtém o arquivo de acordo com o filtro passado via parâmetro no construtor da classe
	 * 
	 * @return array de arquivos que segue o filtro determinado pela estratégia
	 */
	protected File[] getArquivos() {
		return this.diretorioCache.listFiles( this.filtro );
	}
	
	/**
	 * Método que cria o nome do arquivo de acordo com a chave do mapa trocando cada caractere que não seja letra maiúscula
	 * ou dígito pelo seu código, de modo que chaves distintas gerem nomes distintos
	 * 
	 * @return	String nome do arquivo
	 */
	protected String getNomeDoArquivo( final Object key ){
		// Upper-case letters and digits are kept; any other character becomes its hex code point
		// between underscores, e.g. key "ab-c.1" becomes "_61__62__2D__63__2E_1" and key "0AFF" stays
		// "0AFF". Distinct keys, also those differing only in case, get distinct names.
		return Pattern.compile( "[^A-Z0-9]" ).matcher( key.toString() ).replaceAll( c -> String.format( "_%X_", c.group().codePointAt( 0 ) ) );
	}

	/**
	 * Método que salva o arquivo com os parâmetros recebidos.
	 * 
	 * @param arquivo	Arquivo a ser salvo contendo a rota e nome estipulados
	 * @param dados		Stream de dados do arquivo a ser salvos
	 * @param log 		Log para efeitos de controle da escritura no disco
	 */
	protected void salvarArquivo( final File arquivo, final InputStream dados, final Logger log ) {
		try {			
	            // The output stream opened here is closed by copiarDados.
	            this.copiarDados(dados, new FileOutputStream( arquivo ) );
		} catch ( IOException ex ) {
			if ( log != null ) log.warn( "Erro ao salvar arquivo '"+arquivo+"': "+ex.getMessage(), ex);
		}
	}

	/**
	 * Método que limpa a classe de cache, removendo todos os arquivos do cache e limpando os mapas.
	 */
	@Override
	public void clear() {
		final File[] arquivos = getArquivos();
		for ( File arquivo : arquivos ) {
			try {
				// File.delete signals failure by returning false, which is ignored here;
				// deleteOnExit runs only if delete throws. Only files passing the filter are
				// removed.
				arquivo.delete();
			} catch( final Exception ex ) {
				arquivo.deleteOnExit();
			}
		}
		
		//Limpeza dos mapas de controle
		this.mapaDeArquivos.clear();
		this.mapaDeTemporarios.clear();
	}

	/**
	 * Método que verifica se o cache possuí uma chave referente ao argumento enviado.
	 * 
	 * @param chave
	 * 		Chave do cache
	 * @return
	 * 		Verdadeiro se o cache-mapa (chave, nome) tiver uma referência para a chave, ou se o mesmo mapa-cache contiver uma referência temporária do objeto relativo à dita chave
	 */
	@Override
	public boolean containsKey(final Object chave) {
		boolean containsKey = this.mapaDeArquivos.containsKey(chave);
		if( containsKey == false ){
			containsKey = this.mapaDeTemporarios.containsKey(chave);
		}
		
		return containsKey;
	}

	/**
	 * Método que verifica se o cache possuí uma chave com o valor referente.
	 * 
	 * @param valor
	 * 		Valor do cache
	 * @return true - se o cache tiver uma chave com o valor referente, caso contrário false.
	 */
    @Override
    public boolean containsValue(final Object valor) {

        //Verifica se o objeto esta num cache ou no outro
        boolean containsKey = this.values().contains(valor);
        // The first lookup reads every written value from disk through values, then the temporary
        // map is checked.
        if (containsKey == false) {
            containsKey = this.mapaDeTemporarios.containsValue(valor);
        }
        
        return containsKey;
        
    }

    /**
     * Método que retorna todas as chaves e valores do cache.
     * 
     * @return Conjunto de chaves e valores do cache
     */
    @Override
    public Set<java.util.Map.Entry<K, V>> entrySet() {
        
        final Set<java.util.Map.Entry<K, V>> entrySet = new HashSet<java.util.Map.Entry<K, V>>(this.size());
        
        final Set<K> keySet = this.keySet();
        
        // Each value is read through get, so building the set loads every file from disk.
        for (K k : keySet) {
            entrySet.add(new MutableEntry<K, V>(k, this.get(k)));
        }
        
        return entrySet;
        
    }

    /**
     * Método que obtém o valor do cache por meio da chave passada como parâmetro,
	 * caso ele não tenha sido escrito ainda ele retornará o valor do mapa temporário caso esteja definido.
	 * 
	 * @param chave
	 * 		Chave
	 * @return Valor do cache
	 */
    @Override
    public V get(final Object chave) {
        
        final String nomeDoArquivo = this.mapaDeArquivos.get(chave);
        // A key with a registered file is always read from disk, even if the temporary map also
        // holds it.
        if (nomeDoArquivo == null) {
            return this.mapaDeTemporarios.get(chave);
        }
        
        return this.lerArquivo(nomeDoArquivo);
        
    }
    
    /**
     * Método que obtém o valor do cache por meio da chave passada.
     * 
     * <p>
     * Forçando a obter o valor mesmo que ele ainda não tenha sido escrito no 
     * arquivo do disco.
     * </p>
     * 
     * @return		Valor do cache
     */
    @Override
    public V getUltima(final Object chave) {
        
        final String nomeDoArquivo = this.mapaDeArquivos.get(chave);
        if (nomeDoArquivo == null) {
            return this.mapaDeTemporarios.get(chave);
        }
        
        return this.lerArquivo(nomeDoArquivo);
        
    }
    
    /**
     * Verifica se o cache esta vázio.
     * 
     * @return true - quando não possuir nenhum arquivo no diretório, 
     * caso contrario false.
     */
    @Override
    public boolean isEmpty() {
        return (this.size() == 0);
    }
    
    /**
     * Método que obtém as chaves referentes ao Map mapaDeArquivos.
     * 
     * @return java.util.Set<K> - chaves referente ao mapaDeArquivos 
     * (Arquivo em disco)
     */
    @Override
    public Set<K> keySet() {
        // Only keys with a written file are listed. Values pending in the temporary map are absent
        // here, and so also from entrySet and values.
        return this.mapaDeArquivos.keySet();
    }
    
    /**
     * Método que armazena o valor no cache com referência a chave passada.
	 * O arquivo anterior da chave é removido, o valor fica no mapa temporário enquanto
	 * um novo arquivo é escrito em disco com o conteúdo do objeto.
	 * 
     * @param chave
     * 		Chave do cache
     * @param valor
     * 		Valor que deverá ser associado a referência enviada
     * @return 
     * 		Objeto anterior associado a esta chave (caso não tenha sido oferecido um valor anterior, nulo.)
     */
    @Override
    public V put(final K chave, final V valor) {
        
        // This is an identity comparison. The same instance still pending in the temporary map
        // returns at once, without another write.
        V anterior = this.mapaDeTemporarios.get(chave);
        if (anterior == valor) {
            return anterior;
        }
        
        // The previous disk entry is removed first. The returned previous value comes only from
        // that file, never from the temporary map.
        anterior = this.remove(chave);
        
        // While the file is being written, get finds the value here. If escreverArquivo throws,
        // the value stays here and no file name is registered.
        this.mapaDeTemporarios.put(chave, valor);
        
        final String nomeDoArquivo = this.getNomeDoArquivo(chave);
        
        this.escreverArquivo(nomeDoArquivo, valor);
        
        this.mapaDeArquivos.put(chave, nomeDoArquivo);
        // Dropped only after the name is registered, so get finds the value in one of the two maps
        // throughout.
        this.mapaDeTemporarios.remove(chave);
        
        return anterior;
    }
    
    /**
     * Método que copia o conteúdo de todas as chaves e valores enviados por parâmetro para o cache atual.
     */
    @Override
    public void putAll(final Map<? extends K, ? extends V> mapa) {
        final Set<? extends java.util.Map.Entry<? extends K, ? extends V>> entrys = mapa.entrySet();
        for (Map.Entry<? extends K, ? extends V> entry : entrys) {
            // Each entry is written to disk separately through put.
            this.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Método que remove o arquivo (deleta) referente a chave enviada a estratégia de cache.
     * 
     * @return 
     * 		O valor do objeto após a remoção do arquivo
     */
    @Override
    public V remove(final Object objeto) {         
        final String nomeDoArquivo = this.mapaDeArquivos.get(objeto);
        // Only file-backed keys are removed. A value still in the temporary map stays there, and
        // null is returned.
        if (nomeDoArquivo == null) {
            return null;
        }
        
        this.mapaDeArquivos.remove(objeto);
        
        return this.removerArquivo(nomeDoArquivo);
    }
    
    /**
     * Método que retorna a qtd de arquivos dentro do diretório do cache.
     * 
     * @return Número inteiro refente a quantidade de arquivos existentes na estratégia de cache
     */
    @Override
	public int size() {
		// Counts files on disk that pass the filter, not map entries, so it can differ from
		// keySet; isEmpty follows this count.
		return getArquivos().length;
	}

    /**
     * Método que retorna a coleção de todos os valores do cache.
     * 
     * @return Coleção de todos os valores do cache
     */
    @Override
    public Collection<V> values() {
        
        final List<V> valores = new ArrayList<V>(this.size());
        
        final Set<K> keySet = this.keySet();
        
        // Each value is read through get, so every file is loaded from disk.
        for (K k : keySet) {
            valores.add(this.get(k));
        }
        
        return valores;
        
    }

}

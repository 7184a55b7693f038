package br.com.seldetra.comuns.bibliotecaNativa;

import br.com.seldetra.comuns.bibliotecaNativa.dto.Biblioteca;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 *
 * <p>Classe utilitaria para carregar automaticamente bibliotecas nativas, 
 *    é possivel copiar bibliotecas nativas de dentro dos Jars para um diretorio local;
 *    caso a cópia não resulte no carregamento, é feita nova tentativa de carga pelo java.library.path</p>
 * 
 */
public final class BibliotecaNativa {
    
    private static Logger logger = Logger.getLogger(BibliotecaNativa.class.getName());

    private static final String WINDOWS      = "Windows";
    
    private static final String LINUX        = "Linux";
    
    /**
     * Static fields initialize in textual order. logger must stay above this line because
     * getSystemProperty logs through it, and osName must stay above isWindows and isLinux, which
     * read it.
     */
    private static final String osName = getSystemProperty("os.name");
    
    private static final String archDataModel = getSystemProperty("sun.arch.data.model");
    
    private static final boolean isWindows = isOsNamed(WINDOWS);
    
    private static final boolean isLinux   = isOsNamed(LINUX);
    
    private static final String TMP_DIR_PROPERTY = "java.io.tmpdir";
    
    private static final String tmpDir = getSystemProperty( TMP_DIR_PROPERTY );
    
    private static final String LIBRARY_PATH_PROPERTY = "java.library.path";
    
    private static final String pathSeparator = getSystemProperty("path.separator");

    /**
     * Diretórios adicionados ao java.library.path. Desde o Java 15 o caminho é lido só na partida
     * da VM, então as bibliotecas desses diretórios são carregadas pelo caminho completo.
     */
    private static final List<String> diretoriosAdicionados = new ArrayList<String>();

    /**
     * Arquivos do diretório temporário que diferem da biblioteca do Jar e não devem ser carregados.
     */
    private static final List<String> arquivosRejeitados = new ArrayList<String>();

    private BibliotecaNativa() { }

    /**
     * Metodo atraves do qual as bibliotecas nativas podem ser copiadas e carregadas no diretório de arquivos temporarios
     * 
     * Este metodo detectará a arquitetura (32 ou 64 bits) e o sistema operacional antes de carregar os arquivos
     */
    public static void carregarBibliotecas( final String diretorioBase, 
                                            final String versao, 
                                            final String dirAdicional, 
                                            final String... nomes ) {
        
        boolean carregada = false;
        
        final List<Biblioteca> bibliotecas = new ArrayList<Biblioteca>();
    
        //Guardar todas as bibliotecas disponibilizadas para carregamento numa lista para posterior verificação se as mesmas já foram carregadas
        for (String nome : nomes){
            Biblioteca biblioteca = new Biblioteca();
            biblioteca.setNome(nome);
            biblioteca.setCarregada( false );
            bibliotecas.add( biblioteca );
        }

        final boolean windows = BibliotecaNativa.isWindows;
        final boolean linux   = BibliotecaNativa.isLinux;

        final boolean arquitetura32 = "32".equals(archDataModel);
        final boolean arquitetura64 = "64".equals(archDataModel);

        //Erro, arquitetura não suportada
        if( !arquitetura32 && !arquitetura64 ){
            // An unreadable sun.arch.data.model yields null and also ends here.
            throw new RuntimeException( "Arquitetura não suportada!" );
        }

        String nomeArquitetura = null;
        String extensao        = null;

        // Combined with the OS and the bit width, this names the resource folder, e.g.
        // "win-x86-32" or "linux-x86-64".
        final String subpasta = "-x86-";
        
        if( windows ){
            nomeArquitetura = "win" + subpasta;
            extensao        = ".dll";
        } else if( linux ){
            nomeArquitetura = "linux" + subpasta;
            extensao        = ".so";
        } else {
            // An unreadable os.name also ends here, since isOsNamed returns false for null.
            throw new RuntimeException( "Sistema operacional não suportado!" );
        }

        //Arquitetura 32
        if( arquitetura32 ){ 
            
            nomeArquitetura = nomeArquitetura + "32";                                                        

            //Arquitetura 64
        } else if( arquitetura64 ){
             
            nomeArquitetura = nomeArquitetura + "64";
            
        }

        // versao must not be null. A version containing -SNAPSHOT has its temp folder wiped on
        // every call, so the libraries are rewritten from the jar.
        final boolean snapshot = versao.contains( "-SNAPSHOT" );
        
        try {

            //Cria o diretório temporário em disco e o adiciona ao java.library.path
            final String pastaTemp = criarDiretorio(diretorioBase, versao, snapshot, nomeArquitetura);
            
            // The folders go onto java.library.path before any load, so loadLibrary can find the
            // copied files.
            adicionarDirAoLibraryPath( pastaTemp );
            
            if( dirAdicional != null ){
                adicionarDirAoLibraryPath( dirAdicional );
            }
            
            // Libraries loaded by this step are flagged, so the fallback below calls loadLibrary
            // only for those still unloaded.
            carregada = copiarBibliotecas( bibliotecas, snapshot, nomeArquitetura, extensao, pastaTemp );
            
            if( !carregada ){
                carregada = loadAll( bibliotecas );
            }

        } catch( final SecurityException ex ) {
            ex.printStackTrace();
        } catch( final IllegalArgumentException ex ) {
            ex.printStackTrace();
        } catch( final NoSuchFieldException ex ) {
            ex.printStackTrace();
        } catch( final IllegalAccessException ex ) {
            ex.printStackTrace();
        } catch( final IOException ex) {
            ex.printStackTrace();
        }

        // Each caught exception leaves carregada false and so ends in this single exception.
        if( !carregada ){
            throw new RuntimeException( "Bibliotecas nativas não foram carregadas!" );
        }
        
    }

    /**
     * Metodo que tenta carregar todas as bibliotecas da lista
     * 
     * @return verdadeiro se todas foram carregadas
     */
    private static boolean loadAll( final List<Biblioteca> bibliotecas ){
        // Every library is attempted even after a failure; the result is the AND of all of them.
        boolean carregada = true;
        for( Biblioteca biblioteca : bibliotecas ){
            final boolean status = carregarBiblioteca( biblioteca );
            carregada &= status;
        }
        return carregada;
    
    }

    /**
     * Metodo responsavel por carregar a biblioteca nativa na VM atraves do java.library.path
     * 
     * @return verdadeiro se a biblioteca esta carregada
     */
	protected static boolean carregarBiblioteca( final Biblioteca biblioteca ) {

        String nome = biblioteca.getNome();
        
        //Remove os 3 primeiros literais do nome da biblioteca compartilhada (Especifico para Linux, Windows não requer configuração)
        if( isLinux ){
            // System.loadLibrary on Linux maps "abc" to "libabc.so", so a stored name "libabc" is
            // loaded as "abc", while resource and file names keep the full name. A name shorter
            // than three characters throws StringIndexOutOfBoundsException, which is not caught
            // here.
            nome = nome.substring( 3 );
        }
        
        boolean carregada = true;
        try {
            
            // Libraries already flagged are not passed to loadLibrary again and count as loaded.
            if( biblioteca.isCarregada() ){
                logger.info( "Biblioteca " + nome + " já carregada!" );
            } else {
                //Carrega diretamente a lib através da VM
                carregarPeloNome( nome );
                biblioteca.setCarregada( true );
                logger.info( "Biblioteca " + nome + " carregada!" );
            }

        } catch( final UnsatisfiedLinkError ex ) {

            carregada = false;
            
            String mensagem = "Biblioteca " + nome + " não carregada!";
            // The stack trace is logged only at FINE; otherwise a single warning line is logged.
            if( logger.isLoggable( Level.FINE ) ){
                logger.log( Level.FINE , mensagem, ex );
            } else {
                logger.warning( mensagem );   
            }
            
        }

        return carregada;
        
    }

	/**
	 * Carrega pelo java.library.path e, se a VM não enxergar os diretórios adicionados depois da
	 * partida, pelo caminho completo do arquivo num deles.
	 */
	private static void carregarPeloNome( final String nome ) {
		try {
			System.loadLibrary( nome );
		} catch( final UnsatisfiedLinkError ex ) {
			synchronized( diretoriosAdicionados ) {
				for( String diretorio : diretoriosAdicionados ){
					final File arquivo = new File( diretorio, System.mapLibraryName( nome ) );
					if( arquivo.isFile() && !rejeitado( arquivo ) ){
						System.load( arquivo.getAbsolutePath() );
						return;
					}
				}
			}
			throw ex;
		}
	}

	/**
	 * Indica se o arquivo foi recusado por diferir da biblioteca do Jar
	 */
	private static boolean rejeitado( final File arquivo ) {
		synchronized( arquivosRejeitados ) {
			return arquivosRejeitados.contains( arquivo.getAbsolutePath() );
		}
	}

	/**
	 * Metodo público que tenta carregar as bibliotecas e, para as que falharem, copia-as de dentro do Jar
	 * para o diretório temporario e tenta carregá-las novamente
	 * 
	 * @return verdadeiro se todas as bibliotecas foram carregadas
	 * @throws IOException
	 */
    public static boolean copiarBibliotecas( final List<Biblioteca> bibliotecas, 
                                             final boolean snapshot,                                             
                                             final String nomeArquitetura,                                             
                                             final String extensao,
                                             final String pastaTemp) throws IOException {

        boolean carregadas = true;

        //Processar todas as bibliotecas solicitadas para carregamento
        for( Biblioteca biblioteca : bibliotecas ){
            
            boolean carregada;

            //Abre inputStream lendo a biblioteca atraves da classe dentro do Jar, verifica se a biblioteca esta disponivel na arquitetura encontrada. 
            final InputStream inputStream = BibliotecaNativa.class.getResourceAsStream( "/resources/" + nomeArquitetura + "/" + biblioteca.getNome() + extensao );

            final byte[] input = inputStream == null ? null : lerConteudo( inputStream );

            //Abre arquivo de gravação temporaria da biblioteca
            final File saida = new File( pastaTemp + biblioteca.getNome() + extensao );

            //Um arquivo já existente no diretório temporário deve ter o mesmo conteúdo da biblioteca do Jar antes de qualquer carga
            if( saida.exists() && ( input == null || !conteudoIgual( saida, input ) ) ){

                if( input != null ){
                    gravarArquivo( saida, input );
                }

                if( input == null || !conteudoIgual( saida, input ) ){
                    logger.warning( "Arquivo " + saida + " difere da biblioteca " + biblioteca.getNome() + " e não será carregado!" );
                    synchronized( arquivosRejeitados ) {
                        if( !arquivosRejeitados.contains( saida.getAbsolutePath() ) ){
                            arquivosRejeitados.add( saida.getAbsolutePath() );
                        }
                    }
                    carregadas = false;
                    continue;
                }

            }

            synchronized( arquivosRejeitados ) {
                arquivosRejeitados.remove( saida.getAbsolutePath() );
            }

            // Loading is tried before anything is written. It succeeds when the verified file in
            // pastaTemp, or another path directory, already holds the library. Any failure,
            // including the RuntimeException thrown on a false result, falls through to the copy
            // step.
            try {

                //Tentativa de carga direta da biblioteca pela VM
                if( !( carregada = carregarBiblioteca( biblioteca ) ) ){
                    throw new RuntimeException();
                }
                
                continue;
                
            } catch( final Throwable throwable ) { }

            //Verifica se a biblioteca foi encontrada na arquitetura correta e não é nula
            if( input == null ) {

                throw new RuntimeException( "Biblioteca " + biblioteca.getNome() + extensao + " não esta disponivel na arquitetura " + nomeArquitetura );

            }

            try {

                //Regra para sobrescrever o arquivo, o arquivo deve ser snapshot e ele deve existir e ter permissão de escrita, ou o arquivo não deve existir
                final boolean sobrescrever = snapshot ? ( ( saida.exists() && saida.canWrite() ) || !saida.exists() ) :  false;
                
                boolean arquivoGerado = false;

                //Verifica se deve salvar a biblioteca (Sobrescrever), ou se o arquivo não existe
                if( sobrescrever || !saida.exists() ) {

                    final FileOutputStream fileOutputStream = new FileOutputStream( saida );

                    try {
                        fileOutputStream.write( input );
                    } finally {
                        fileOutputStream.close();
                    }

                }

            } catch (final FileNotFoundException ex) {

                // Only FileNotFoundException is absorbed here. Other write failures propagate as
                // IOException to carregarBibliotecas, which then reports the libraries as not
                // loaded.
                ex.printStackTrace();

            }

            logger.fine( "Biblioteca " + biblioteca.getNome() + " copiada! Carregando..." );

            // The disk content is checked again before loading, so a failed or partial write is
            // never passed to loadLibrary.
            if( !conteudoIgual( saida, input ) ){
                logger.warning( "Arquivo " + saida + " difere da biblioteca " + biblioteca.getNome() + " e não será carregado!" );
                synchronized( arquivosRejeitados ) {
                    if( !arquivosRejeitados.contains( saida.getAbsolutePath() ) ){
                        arquivosRejeitados.add( saida.getAbsolutePath() );
                    }
                }
                carregadas = false;
                continue;
            }

            //Após o arquivo ser copiado para um diretorio de dados temporarios será possivel carregar a lib
            if( ( carregada = carregarBiblioteca( biblioteca ) ) ){
                
                logger.fine( "Biblioteca " + biblioteca.getNome() + " copiada e carregada!" );
                
            }
            
            // The result is true only if every library loaded. One failure still lets the
            // remaining libraries be tried.
            carregadas &= carregada;
            
        }

        return carregadas;
        
	}

    /**
     * Le todo o conteudo de uma stream e a fecha em seguida
     */
    private static byte[] lerConteudo( final InputStream inputStream ) throws IOException {
        // The stream is closed even when reading fails. An empty stream yields a zero-length
        // array, never null.
        try {
            final ByteArrayOutputStream saida = new ByteArrayOutputStream();
            final byte[] buffer = new byte[ 4096 ];
            int lidos;
            while( ( lidos = inputStream.read( buffer ) ) != -1 ){
                saida.write( buffer, 0, lidos );
            }
            return saida.toByteArray();
        } finally {
            inputStream.close();
        }
    }

    /**
     * Verifica se o arquivo possui exatamente o conteudo informado
     */
    private static boolean conteudoIgual( final File arquivo, final byte[] conteudo ) {
        // A missing path or a directory counts as different, as does any read error below. Callers
        // therefore never load a file whose content could not be compared.
        if( !arquivo.isFile() ){
            return false;
        }
        try {
            return Arrays.equals( lerConteudo( new FileInputStream( arquivo ) ), conteudo );
        } catch( final IOException ex ) {
            return false;
        }
    }

    /**
     * Grava o conteudo informado no arquivo, substituindo o existente
     */
    private static void gravarArquivo( final File arquivo, final byte[] conteudo ) {
        try {
            final FileOutputStream fileOutputStream = new FileOutputStream( arquivo );
            try {
                fileOutputStream.write( conteudo );
            } finally {
                fileOutputStream.close();
            }
        } catch( final IOException ex ) {
            // Write failures are only printed; callers compare the content afterwards and decide
            // from that.
            ex.printStackTrace();
        }
    }

    /**
     * Metodo que abstrai a criação de uma pasta de dados temporarios para a biblioteca nativa
     * 
     * @return caminho da pasta criada
     */
    public static String criarDiretorio(final String nomeSistema, 
                                      final String versao, 
                                      final boolean snapshot, 
                                      final String nomeArquitetura ) {
    
    	final String pastaTemp = tmpDir + "/nativas_temp/" + nomeSistema + "/" + versao + "/" + nomeArquitetura + "/" ;
    	
        final File pasta = new File( pastaTemp );

        // Deletion errors are ignored and mkdirs reuses whatever remains. Leftover files are then
        // subject to the byte comparison in copiarBibliotecas.
        if( snapshot && pasta.exists() ) {
    
	        try {
	            deleteRecursively( pasta );
	        } catch (Throwable trowable){
	        }
    	
        }
        
        // The result is not checked. A folder that could not be created shows up later as a
        // content mismatch in copiarBibliotecas.
        pasta.mkdirs();

        return pastaTemp;
        
	}
	
	/**
	 * <p>
	 * Worker method to get a system property.
	 * </p>
	 * <p>
	 * If a <code>SecurityException</code> occurs, it will be caught and the exception logged using <code>{@link Logger#warning(String)}</code>.
	 * </p>
	 * 
	 * @param property
	 *            the system property name
	 * @return the system property value or null if a <code>SecurityException</code> occurred.
	 */
	private static String getSystemProperty( final String property ) {
	    
		try {
		    
			return System.getProperty( property );
			
		} catch( final SecurityException ex ) {
		    
			// we are not allowed to look at this property
			logger.warning( "Uma SecurityException foi caputrada lendo a propriedade de sistema '" + property	+ "'; o valor da propriedade SystemUtils será configurada como null." );
			return null;
			
		}
		
	}

	/**
	 * Decides if the operating system matches.
	 * 
	 * @param osNamePrefix
	 *            the prefix for the expected operating system name
	 * @return true if matches, or false if not or can't determine
	 */
	private static boolean isOsNamed( final String osNamePrefix ) {
	    
		if( osName == null ) {
		    
			return false;
			
		}
		
		// This is a prefix match, so an os.name such as "Windows 10" counts as Windows.
		return osName.startsWith( osNamePrefix );
		
	}
	
	/**
	 * Adiciona um diretorio à propriedade do sistema "java.library.path" para encontrar DLLs e bibliotecas dinamicas
	 * 
	 * @param diretorio
	 * 		O diretorio para o java navegar em busca de bibliotecas
	 * 
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static void adicionarDirAoLibraryPath( final String diretorio ) throws SecurityException, 
																			IllegalArgumentException, 
																			NoSuchFieldException, 
																			IllegalAccessException {
		
		String propriedade = System.getProperty( LIBRARY_PATH_PROPERTY );

		synchronized( diretoriosAdicionados ) {
			if( !diretoriosAdicionados.contains( diretorio ) ){
				diretoriosAdicionados.add( diretorio );
			}
		}

		// Presence is an exact match against the entries of the property.
		final boolean diretorioEncontrado = Arrays.asList( propriedade.split( Pattern.quote( pathSeparator ) ) ).contains( diretorio );

		if( !diretorioEncontrado ){

			// Example: "/usr/lib" plus ":" plus "/tmp/x/" gives "/usr/lib:/tmp/x/". A trailing
			// separator is not doubled.
			if( !propriedade.endsWith( pathSeparator ) ){
				propriedade += pathSeparator;
			}

			System.setProperty( LIBRARY_PATH_PROPERTY, propriedade + diretorio );
	        
            // Runs only when the property changed; an unchanged path keeps the cached search list.
            clearSysPaths();
			
		}
		
	}

    /**
     * Limpa a variavel "sys_paths" para forçar o classloader a recarregar a propriedade "java.library.path"
     * 
     * @throws SecurityException
     * @throws NoSuchFieldException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
	private static void clearSysPaths() throws SecurityException, 
												NoSuchFieldException, 
												IllegalArgumentException, 
												IllegalAccessException {
    	
		@SuppressWarnings( "rawtypes" )
		final Class classClazz = ClassLoader.class;
        
		// ClassLoader caches the parsed java.library.path in sys_paths and rebuilds it while the
		// field is null, so nulling it makes the next loadLibrary see the new entries. Newer VMs
		// have no such field (or forbid the access): then carregarPeloNome loads by full path.
		final Field field;
		try {
			field = classClazz.getDeclaredField( "sys_paths" );
			field.setAccessible( true );
		} catch( final NoSuchFieldException ex ) {
			return;
		} catch( final RuntimeException ex ) {
			return;
		}
			
		field.set( classClazz, null );
        
    }

    /**
     * Apaga o conteudo de um diretório recursivamente e, em seguida, o próprio diretório
     */
    private static void deleteRecursively( final File fileOrDirectory ) throws IOException {

        // A missing target is not an error. The directory itself is deleted only after all of its
        // entries.
        if( !fileOrDirectory.exists() ){
            return;
        }

        File diretorio = fileOrDirectory;
        
        if( !diretorio.exists() ){
            throw new IllegalArgumentException(diretorio + " não existe");
        }
        
        if( !diretorio.isDirectory() ) {
            throw new IllegalArgumentException(diretorio + " não é um diretório");
        }

        //Lista todo o conteudo do diretório
        final File[] listFiles = diretorio.listFiles();
        
        if( listFiles == null ){
            throw new IOException("Falha em listar o conteúdo de " + diretorio);
        }

        //Exceção da ultima tentativa de deletar que falhou
        IOException exception = null;

        // A failing entry does not stop the loop. The last failure is rethrown after all entries
        // were tried, and the directory is then kept.
        for( File file : listFiles ) {
        
            try {
                
                File i = file;

                //caso seja um diretorio, primeiro deve-se apagar tudo dentro dele
                if( file.isDirectory() ){
                    deleteRecursively( i );
                    
                //caso seja um arquivo, remove o arquivo atual
                } else {

                    if ( !i.exists() ){
                        throw new FileNotFoundException("Arquivo não existe: " + i);
                    }
        
                    if( !i.delete() ){
                        throw new IOException("Incapaz de deletar o arquivo: " + i);
                    }
                
                }
                
            } catch ( IOException ex ){
                exception = ex;
            }
        
        }
        
        if( exception != null ){
            throw exception;
        }
        
        if( !fileOrDirectory.delete() ) {
            throw new IOException("Incapaz de apagar o diretório " + fileOrDirectory + ".");
        }
        
    }

    /**
     * Deleta todo o conteudo de um diretório, mantendo o próprio diretório
     */
    private static void deleteContents(File diretorio) throws IOException {
        
        // Same traversal as deleteRecursively, but the directory itself is kept, and a missing
        // directory is an error here.
        if( !diretorio.exists() ){
            throw new IllegalArgumentException(diretorio + " não existe");
        }
        
        if( !diretorio.isDirectory() ){
            throw new IllegalArgumentException(diretorio + " não é um diretório");
        }

        //Lista todo o conteudo do diretório
        final File[] listFiles = diretorio.listFiles();
        
        if( listFiles == null ){
            throw new IOException("Falha em listar o conteúdo de " + diretorio);
        }

        //Exceção da ultima tentativa de deletar que falhou
        IOException exception = null;

        for( File file : listFiles ) {
        
            try {
                
                File i = file;

                //caso seja um diretorio, primeiro deve-se apagar tudo dentro dele
                if( file.isDirectory() ){
                    deleteRecursively( i );
                    
                //caso seja um arquivo, remove o arquivo atual
                } else {

                    if ( !i.exists() ){
                        throw new FileNotFoundException("Arquivo não existe: " + i);
                    }
        
                    if( !i.delete() ){
                        throw new IOException("Incapaz de deletar o arquivo: " + i);
                    }
                
                }
                
            } catch ( IOException ex ){
                exception = ex;
            }
        
        }
        
        if( exception != null ){
            throw exception;
        }
        
    }

    /**
     * Delete um arquivo independente de ser um arquivo ou um diretório com mais arquivos e diretórios dentro, 
     * se o arquivo for um arquivo sem vinculos ele será simplesmente apagado, 
     * se o arquivo for um diretório com mais arquivos e diretórios, todos eles serão apagados
     * 
     * @param file
     * 		Arquivo ou diretório a ser removido
     * 
     * @throws IOException
     * 		Se houver algum error no processo de deletar algum arquivo ou algún diretório
     */
    private static void deleteFile( File file ) throws IOException {
        
        // Directories go through deleteRecursively, which also removes the directory; a missing
        // plain file throws FileNotFoundException.
        if( file.isDirectory() ){

            deleteRecursively( file );
            
        } else {
        
            if( !file.exists() ){
                throw new FileNotFoundException( "Arquivo não existe: " + file );
            }
        
            if( !file.delete() ){
                throw new IOException("Incapaz de deletar o arquivo: " + file);
            }
            
        }
        
    }
	
}

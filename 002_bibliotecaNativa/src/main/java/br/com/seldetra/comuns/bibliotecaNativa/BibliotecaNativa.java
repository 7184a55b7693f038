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
 * Classe utilitária de carregamento das dlls.
 * 
 */
public final class BibliotecaNativa {
	private static Logger logger = Logger.getLogger(BibliotecaNativa.class.getName());
	private static final String wINDOWS_NAME = "Windows";
	private static final String LINUX = "Linux";

	private static final String SYSTEM_PROPERTY_OS_NAME = "os.name";
	private static final String osName = getSystemProperty(SYSTEM_PROPERTY_OS_NAME);

	private static final String SYSTEM_PROPERTY_ARCH = "sun.arch.data.model";
	private static final String ARCH_DATA_MODEL = getSystemProperty(SYSTEM_PROPERTY_ARCH);

	/** Is {@link #osName} Windows. */
	private static final boolean isWindows = isOperatingSystem(wINDOWS_NAME);

	private static final boolean isLinux = isOperatingSystem(LINUX);

	/** temp dir property key. */
	private static final String TMP_DIR = "java.io.tmpdir";

	/** the property key for DLL Paths */
	private static final String LIBRARY_PATH = "java.library.path";
	
	private static final String tmpDir = getSystemProperty(TMP_DIR);

	/** the separator used by java.library.path */
	private static final String pathSeparator = getSystemProperty("path.separator");

	/**
	 * Construtor. privado para evitar objetos.
	 */
	private BibliotecaNativa() {
		super();
	}

	/**
	 * <p>
	 * Carrega as dlls para a pasta correta.
	 * 
	 * @param artefato
	 *            - nome do 'artefact' do projeto.
	 * @param versao
	 *            - versao que sera publicada deste projeto contendo DLL `s
	 * @param dll
	 *            - diretorio adicional a ser incluido no java.library.path (pode ser null).
	 * @param bibliotecas
	 *            - nome das bibliotecas a serem carregadas.
	 */
	public static void carregarBibliotecas( String artefato, String versao, String dll, String... bibliotecas )
	{
		boolean carregandoBibliotecas = false;
		String arquitetura = "-x86-";

		List< Biblioteca > listaBibliotecas = new ArrayList< Biblioteca >();

		Biblioteca biblioteca;

		for( String nomeBiblioteca : bibliotecas )
		{
			biblioteca = new Biblioteca();
			biblioteca.nome = nomeBiblioteca;
			biblioteca.carregada = false;

			listaBibliotecas.add( biblioteca );
		}

		boolean isWindows = BibliotecaNativa.isWindows;
		boolean isLinux = BibliotecaNativa.isLinux;
		boolean is32Bits = "32".equals( ARCH_DATA_MODEL );
		boolean is64Bits = "64".equals( ARCH_DATA_MODEL );

		if( !is32Bits && !is64Bits )
			throw new RuntimeException( "Arquitetura não suportada!" );

		String arquiteturaBibliotecaEspecifica;
		String extensaoArquivoDll;
		if( isWindows )
		{
			arquiteturaBibliotecaEspecifica = "win" + arquitetura;
			extensaoArquivoDll = ".dll";
		}
		else if( isLinux )
		{
			arquiteturaBibliotecaEspecifica = "linux" + arquitetura;
			extensaoArquivoDll = ".so";
		}
		else
			throw new RuntimeException( "Sistema operacional não suportado!" );

		if( is32Bits )
			arquiteturaBibliotecaEspecifica = arquiteturaBibliotecaEspecifica + "32";
		else if( is64Bits )
			arquiteturaBibliotecaEspecifica = arquiteturaBibliotecaEspecifica + "64";

		boolean temSnapshot = versao.contains( "-SNAPSHOT" );
		String dirTempBibliotecas = criarDiretorio( artefato, versao, temSnapshot, arquiteturaBibliotecaEspecifica );
		verificarBibliotecasExistentes( listaBibliotecas, arquiteturaBibliotecaEspecifica, extensaoArquivoDll, dirTempBibliotecas );
		try {
			adicionarDirAoLibraryPath( dirTempBibliotecas );
			if( dll != null )
				adicionarDirAoLibraryPath( dll );
			carregandoBibliotecas = copiarBibliotecas( listaBibliotecas, temSnapshot, arquiteturaBibliotecaEspecifica, extensaoArquivoDll, dirTempBibliotecas );
			if( !carregandoBibliotecas )
				carregandoBibliotecas = loadAll( listaBibliotecas );
		} catch( SecurityException e ) {
			e.printStackTrace();
		} catch( IllegalArgumentException e ) {
			e.printStackTrace();
		} catch( IllegalAccessException e ) {
			e.printStackTrace();
		} catch( IOException e ) {
			e.printStackTrace();
		} catch( NoSuchFieldException e ) {
			carregandoBibliotecas = loadFromDirectory( listaBibliotecas, dirTempBibliotecas, extensaoArquivoDll, arquiteturaBibliotecaEspecifica, temSnapshot );
		}

		if( !carregandoBibliotecas ) {
			carregandoBibliotecas = loadFromDirectory( listaBibliotecas, dirTempBibliotecas, extensaoArquivoDll, arquiteturaBibliotecaEspecifica, temSnapshot );
		}

		if( !carregandoBibliotecas )
			throw new RuntimeException( "Bibliotecas nativas não foram carregadas!" );
	}

	private static void verificarBibliotecasExistentes( List< Biblioteca > listaBibliotecas, String arquiteturaBibliotecaEspecifica, String extensaoArquivoDll,
			String dirTempBibliotecas ) {
		for( Biblioteca biblioteca: listaBibliotecas ) {
			File arquivoBiblioteca = new File( dirTempBibliotecas + biblioteca.nome + extensaoArquivoDll );
			if( !arquivoBiblioteca.exists() )
				continue;
			try {
				byte[] conteudoEsperado = lerConteudo( BibliotecaNativa.class
						.getResourceAsStream( "/resources/" + arquiteturaBibliotecaEspecifica + "/" + biblioteca.nome + extensaoArquivoDll ) );
				if( conteudoEsperado != null && Arrays.equals( conteudoEsperado, lerConteudo( new FileInputStream( arquivoBiblioteca ) ) ) )
					continue;
			} catch( IOException e ) {
				logger.log( Level.FINE, "Falha ao ler " + arquivoBiblioteca, e );
			}
			if( !arquivoBiblioteca.delete() )
				throw new RuntimeException( "Biblioteca " + arquivoBiblioteca + " difere da distribuida e não pode ser substituida!" );
		}
	}

	private static byte[] lerConteudo( InputStream stream ) throws IOException {
		if( stream == null )
			return null;
		try {
			ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
			byte[] buffer = new byte[ 8192 ];
			int lidos;
			while( ( lidos = stream.read( buffer ) ) != -1 )
				conteudo.write( buffer, 0, lidos );
			return conteudo.toByteArray();
		} finally {
			stream.close();
		}
	}

	private static boolean loadAll( List< Biblioteca > listaBibliotecas ) {
		boolean carregandoBibliotecas = true;
		for( Biblioteca biblioteca: listaBibliotecas )
			carregandoBibliotecas &= carregarBiblioteca( biblioteca );
		return carregandoBibliotecas;
	}

	private static boolean loadFromDirectory( List< Biblioteca > listaBibliotecas, String dirTempBibliotecas, String extensaoArquivoDll, String arquiteturaBibliotecaEspecifica,
			boolean temSnapshot ) {
		for( Biblioteca biblioteca: listaBibliotecas ) {
			String nomeCompletoBiblioteca = dirTempBibliotecas + biblioteca.nome + extensaoArquivoDll;
			if( isWindows )
				nomeCompletoBiblioteca = nomeCompletoBiblioteca.replace( "/", "\\" );
			try {
				System.load( nomeCompletoBiblioteca );
			} catch( Throwable t ) {
				InputStream bibliotecasNativasStream = BibliotecaNativa.class
						.getResourceAsStream( "/resources/" + arquiteturaBibliotecaEspecifica + "/" + biblioteca.nome + extensaoArquivoDll );

				if( bibliotecasNativasStream == null )
					throw new RuntimeException( "Biblioteca " + biblioteca.nome + extensaoArquivoDll + " não esta disponivel na arquitetura " + arquiteturaBibliotecaEspecifica );

				try {
					byte[] dllAserCopiada = lerConteudo( bibliotecasNativasStream );

					// Escrevendo para o file system
					File arquivoBiblioteca = new File( dirTempBibliotecas + biblioteca.nome + extensaoArquivoDll );
					FileOutputStream file = null;
					boolean exists = arquivoBiblioteca.exists();
					boolean canWrite = arquivoBiblioteca.canWrite();
					if( ( temSnapshot && ( ( exists && canWrite ) || !exists ) ) || !exists ) {
						file = new FileOutputStream( arquivoBiblioteca );
						try {
							file.write( dllAserCopiada );
						} finally {
							file.close();
						}
					}
				} catch( Exception ex1 ) {
					// Oops nao foi possivel gravar a DLL
					ex1.printStackTrace();
				}
				System.load( nomeCompletoBiblioteca );
			}
			logger.info( "Biblioteca " + biblioteca.nome + " carregada!" );
		}
		return true;
	}

	/**
	 * Efetua o carregamento de uma biblioteca.
	 * 
	 * @param biblioteca
	 * @return
	 */
	protected static boolean carregarBiblioteca( Biblioteca biblioteca ) {
		
		// Em Linux, o nome da biblioteca tem como primeiros 3 caracteres 'lib'.
		String nomeBiblioteca = biblioteca.nome;
		if( BibliotecaNativa.isLinux )
			nomeBiblioteca = nomeBiblioteca.substring( 3 );

		boolean bibliotecaCarregada = false;

		try {
			if( biblioteca.carregada )
				logger.info( "Biblioteca " + nomeBiblioteca + " já carregada!" );
			else
			{
				System.loadLibrary( nomeBiblioteca );
				biblioteca.carregada = true;
				logger.info( "Biblioteca " + nomeBiblioteca + " carregada!" );
			}
			bibliotecaCarregada = true;
		} catch( UnsatisfiedLinkError ule ) {
			String mensagem = "Biblioteca " + nomeBiblioteca + " não carregada!";
			if( logger.isLoggable( Level.FINE ) )
				logger.log( Level.FINE, mensagem, ule );
			else
				logger.warning( mensagem );
			bibliotecaCarregada = false;
		}

		return bibliotecaCarregada;
	}

	/**
	 * Copia bibliotecas para pasta correta.
	 * 
	 * @param listaBibliotecas
	 * @param temSnapshot
	 * @param arquiteturaPuraBibliotecaEspecifica
	 * @param extensaoArquivoDll
	 * @param dirTempBibliotecas
	 * @return
	 * @throws IOException
	 */
	public static boolean copiarBibliotecas( List< Biblioteca > listaBibliotecas, boolean temSnapshot,
	String arquiteturaPuraBibliotecaEspecifica, String extensaoArquivoDll, String dirTempBibliotecas ) throws IOException {
		InputStream bibliotecasNativasStream;

		boolean bibliotecasCarregadas = true;

		for( Biblioteca biblioteca: listaBibliotecas ) {
			boolean carregada;
			try {
				carregada = carregarBiblioteca( biblioteca );
				if( !carregada ) // Forca a copia da biblioteca a partir dos recursos
					throw new RuntimeException();
			} catch( Throwable t ) {
				bibliotecasNativasStream = BibliotecaNativa.class.getResourceAsStream(
						"/resources/" + arquiteturaPuraBibliotecaEspecifica + "/" + biblioteca.nome + extensaoArquivoDll );
				if( bibliotecasNativasStream == null )
					throw new RuntimeException(
							"Biblioteca " + biblioteca.nome + extensaoArquivoDll + " não esta disponivel na arquitetura " + arquiteturaPuraBibliotecaEspecifica );
				byte[] dllAserCopiada = lerConteudo( bibliotecasNativasStream ); // fecha o stream
				// Escrevendo para o file system
				File arquivoBiblioteca = new File( dirTempBibliotecas + biblioteca.nome + extensaoArquivoDll );
				FileOutputStream file = null;
				try {
					boolean exists = arquivoBiblioteca.exists();
					boolean canWrite = arquivoBiblioteca.canWrite();
					if( ( temSnapshot && ( ( exists && canWrite ) || !exists ) ) || !exists ) {
						file = new FileOutputStream( arquivoBiblioteca );
						try {
							file.write( dllAserCopiada );
						} finally {
							file.close();
						}
					}
				} catch( FileNotFoundException e ) {
					// Oops nao foi possivel gravar a DLL
					e.printStackTrace();
				}
				logger.fine( "Biblioteca " + biblioteca.nome + " copiada! Carregando..." );
				carregada = carregarBiblioteca( biblioteca );
				if( carregada )
					logger.fine( "Biblioteca " + biblioteca.nome + " copiada e carregada!" );
			}
			bibliotecasCarregadas &= carregada;
		}

		return bibliotecasCarregadas;
	}

	/**
	 * caminho e criar diretorio da biblioteca.
	 * @param artefato - nome do 'artefact' do projeto.
	 * @param versao - versao que sera publicada deste projeto contendo DLL `s
	 * @param temSnapshot - recebe <b>TRUE</b> se tiver sufixo SNAPSHOT
	 * @param arquiteturaBibliotecaEspecifica - nome do diretorio da arquitetura das bibliotecas.
	 * @return o caminho do diretorio onde ficarao as bibliotecas.
	 */
	public static String criarDiretorio( String artefato, String versao, boolean temSnapshot, String arquiteturaBibliotecaEspecifica ) {

		String dirTempBibliotecas = tmpDir + "/bry_temp/"+ artefato + "/" + versao + "/" + arquiteturaBibliotecaEspecifica + "/";
		File dir = new File( dirTempBibliotecas );
		if( temSnapshot && dir.exists() ) {
			try {
				deleteRecursively( dir );
			} catch( Throwable e ) {
				// nao foi possivel apagar a pasta antiga...
			}
		}
		@SuppressWarnings( "unused" )
		boolean ignore = dir.mkdirs();

		return dirTempBibliotecas;
	}

	/**
	 * Gets a System property, wrapped in a <code>try / catch</code> block to catch <b>SecurityException</b>'s.
	 * 
	 * @param key
	 *        the system property key
	 * @return the system property value or <code>null</code> if a security problem occurs
	 */
	private static String getSystemProperty( String key ) {
		try {
			return System.getProperty( key );
		} catch( SecurityException ex ) {
			// we are not allowed to look at this property
			logger.warning( "Uma SecurityException foi caputrada lendo a propriedade de sistema '" + key + "'; o valor da propriedade " + "SystemUtils será configurada como null." );
			return null;
		}
	}

	/**
	 * Gets whether our <code>osName</code> property starts with the given prefix.
	 * 
	 * @param osNamePrefix
	 *        the operating system name prefix
	 * @return true if <code>osName</code> starts with the prefix
	 */
	private static boolean isOperatingSystem( String osNamePrefix ) {
		if( osName == null ) {
			return false;
		}

		return osName.startsWith( osNamePrefix );
	}

	/**
	 * Add directory to java.library.path at runtime.
	 * <p>The directory added will be appended to the end of the system property
	 * <tt>java.library.path</tt> and the <tt>ClassLoader</tt> <tt>sys_paths</tt> field will be set to <tt>null</tt>.
	 * @param pathToAdd the path to add
	 */
	public static void adicionarDirAoLibraryPath( final String pathToAdd ) throws SecurityException, IllegalArgumentException,
		NoSuchFieldException, IllegalAccessException {
		final String oldDirectories = System.getProperty( LIBRARY_PATH );

		if( Arrays.asList( oldDirectories.split( Pattern.quote( pathSeparator ) ) ).contains( pathToAdd ) )
			return; // ja contem

		String newDirectories = oldDirectories;
		if( !oldDirectories.endsWith( pathSeparator ) )
			newDirectories += pathSeparator;
		newDirectories += pathToAdd;

		System.setProperty( LIBRARY_PATH, newDirectories );
		clearSysPaths();
	}

	private static void clearSysPaths() throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		final Class< ClassLoader > clazz = ClassLoader.class;
		final Field field = clazz.getDeclaredField( "sys_paths" );
		field.setAccessible( true );
		field.set( clazz, null );
	}

	/**
	 * Delete a directory and all its contents. Does nothing if it does not exist.
	 * <p>
	 * The difference between File.delete() and this method:
	 * <ul>
	 * <li>A directory to be deleted does not have to be empty.</li>
	 * <li>You get exceptions when a file or directory cannot be deleted.(File.delete() doesn't). </li>
	 * </ul>
	 * 
	 * @param file
	 *        directory to be deleted
	 * @throws IOException
	 *         in case deletion is unsuccessful
	 */
	private static void deleteRecursively( File file ) throws IOException {
		if( !file.exists() )
			return;
		
		File inputFile = file;
		if( !inputFile.exists() ) {
			throw new IllegalArgumentException( inputFile + " não existe" );
		}
		if( !inputFile.isDirectory() ) {
			throw new IllegalArgumentException( inputFile + " não é um diretório" );
		}
		final File[] files = inputFile.listFiles();
		if( files == null ) { // I/O error
			throw new IOException( "Falha em listar o conteúdo de " + inputFile );
		}
		IOException exception = null;
		for( File file2: files ) {
			try {
				final File file1 = file2;
				deleteFileOrDirectory( file1 );
			} catch( IOException ioe ) {
				exception = ioe;
				continue;
			}
		}
		if( null != exception ) {
			throw exception;
		}
		if( !file.delete() ) {
			throw new IOException( "Incapaz de apagar o diretório " + file + "." );
		}				
	}

	private static void deleteDirectoryContents( File directory ) throws IOException {
		File inputFile = directory;
		if( !inputFile.exists() ) {
			throw new IllegalArgumentException( inputFile + " não existe" );
		}
		if( !inputFile.isDirectory() ) {
			throw new IllegalArgumentException( inputFile + " não é um diretório" );
		}
		final File[] files = inputFile.listFiles();
		if( files == null ) { // I/O error
			throw new IOException( "Falha em listar o conteúdo de " + inputFile );
		}
		IOException exception = null;
		for( File file: files ) {
			try {
				final File file1 = file;
				deleteFileOrDirectory( file1 );
			} catch( IOException ioe ) {
				exception = ioe;
				continue;
			}
		}
		if( null != exception ) {
			throw exception;
		}		
	}

	/**
	 * Delete a file or directory and all sub-directories.
	 * <p>
	 * The difference between File.delete() and this method:
	 * <ul>
	 * <li>A directory to be deleted does not have to be empty.</li>
	 * <li>You get exceptions when a file or directory cannot be deleted.(File.delete() doesn't). </li>
	 * </ul>
	 * 
	 * @param file
	 *        file or directory to delete
	 * @throws IOException
	 *         in case deletion is unsuccessful
	 */
	private static void deleteFileOrDirectory( File file ) throws IOException {
		if( file.isDirectory() ) {
			deleteRecursively( file );
			return;
		}
		// file
		if( !file.exists() ) {
			throw new FileNotFoundException( "Arquivo não existe: " + file );
		}
		if( !file.delete() ) {
			throw new IOException( "Incapaz de deletar o arquivo: " + file );
		}
	}	
}

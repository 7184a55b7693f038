package br.com.seldetra.x509.repositorios.api;

import br.com.seldetra.x509.repositorios.excecoes.ExcecaoInstanciandoRepositorio;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoSistemaOperacionalNaoSuportado;
import br.com.seldetra.x509.util.Mensagens;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsável por instanciar a implementação da interface {@linkplain KeyStoreLocator}.
 */
public class FabricaDeKeyStoreLocator {

    private static Logger logger = LoggerFactory.getLogger(FabricaDeKeyStoreLocator.class);
    protected static final String DEBUG = System.getProperty("br.com.seldetra.debug");
    protected static boolean depurar = false;

    static {
        if (DEBUG != null) {
            // The flag is on when the property contains "x509" or "all" anywhere, e.g. "net,x509".
            // If the property is not set, it stays false.
            depurar = DEBUG.indexOf("x509") != -1;
            if (!depurar) {
                depurar = DEBUG.indexOf("all") != -1;
            }
        }
    }

    /**
     * Verifica o Sistema Operacional e a versão da JRE e instancia e retorna o a implementação atual do
     * {@linkplain KeyStoreLocator}.
     * 
     * @return {@link KeyStoreLocator} carregado
     * @throws ExcecaoSistemaOperacionalNaoSuportado O sistema operacional é diferente do Windows
     */
    public static KeyStoreLocator getKeyStoreLocator() throws ExcecaoSistemaOperacionalNaoSuportado, ExcecaoInstanciandoRepositorio {
        // This check runs before the OS check, so a JRE whose version starts with "1.4" fails even
        // on Windows.
        if (System.getProperty("java.version").startsWith("1.4")) {
            String erro = "excecao.x509.repositorio.versao";
            if (depurar) {
                logger.error(Mensagens.getInstance().getString(erro));
            }
            throw new ExcecaoInstanciandoRepositorio(erro);
        } else if (System.getProperty("os.name").contains("Windows")) {
            try {
                // The class is loaded by name, so this factory has no compile-time dependency on
                // the Windows implementation.
                Class<?> c = Class.forName("br.com.seldetra.x509.repositorios.windows.MicrosoftApiKeyStore");
                return (KeyStoreLocator) c.newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException erro) {
                if (depurar) {
                    logger.debug("[DEBUG] Erro ao carregar o MicrosoftApiKeyStore!");
                }
                // A load failure is raised as an instantiation exception.
                throw new ExcecaoInstanciandoRepositorio(erro);
            }
        } else {
            throw new ExcecaoSistemaOperacionalNaoSuportado();
        }
    }
}

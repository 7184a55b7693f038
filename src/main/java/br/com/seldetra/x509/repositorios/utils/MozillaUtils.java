package br.com.seldetra.x509.repositorios.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Classe utilitaria para verificar os perfis do Firefox (Mozilla)
 * 
 */
public class MozillaUtils {

    /**
     *
     * Devolve perfil default
     */
    public static String getPerfilDefault() {
        String perfil = null;


        String SO = System.getProperty("os.name");
        String barra = System.getProperty("file.separator");
        String profiles = null;
        // Matches os.name by substring. Any system other than Windows or Linux leaves profiles
        // null.
        if (SO.indexOf("Windows") != -1) {
             // The path ends with a separator, so appending an entry name gives that profile's
             // full path.
             profiles = System.getenv("APPDATA") + barra + "Mozilla" + barra + "Firefox" + barra + "Profiles" + barra;
        } else if (SO.indexOf("Linux") != -1) {
            profiles = System.getProperty("user.home") + barra + ".mozilla" + barra + "firefox" + barra;
        }

        // Sistema operacional sem diretorio de perfis conhecido
        if (profiles == null) {
            return perfil;
        }

        File dirProfiles = new File(profiles);

        if (dirProfiles != null && dirProfiles.isDirectory()) {

            String[] files = dirProfiles.list();
            // File.list() order is unspecified, so with several ".default" entries the one
            // returned can vary. Null is returned when nothing matches.
            for (String strPerfil : files) {
                if (strPerfil.contains(".default")) {
                    perfil = profiles + strPerfil;
                    break;
                }
            }
        }
        
        return perfil;
    }
    
    
    

    /**
     *
     * Retorna list de perfis
     */
    public static List<String> getTodosPerfis() {
        
        String SO = System.getProperty("os.name");
        String barra = System.getProperty("file.separator");
        String profiles = null;
        if (SO.indexOf("Windows") != -1) {
             profiles = System.getenv("APPDATA") + barra + "Mozilla" + barra + "Firefox" + barra + "Profiles" + barra;
        } else if (SO.indexOf("Linux") != -1) {
            profiles = System.getProperty("user.home") + barra + ".mozilla" + barra + "firefox" + barra;
        }
        
        
        
        List<String> perfis = new ArrayList<String>();
        
        // Sistema operacional sem diretorio de perfis conhecido
        if (profiles == null) {
            return perfis;
        }
        
        File dirProfiles = new File(profiles);
        
        if (dirProfiles != null && dirProfiles.isDirectory()) {

            String[] files = dirProfiles.list();
            // Only subdirectories named like a profile ("<prefixo>.<nome>") are added; plain files
            // and other folders are skipped.
            for (String strPerfil : files) {
                if (strPerfil.contains(".") && new File(dirProfiles, strPerfil).isDirectory()) {
                    perfis.add(profiles + strPerfil);
                }
            }
        }
                                        
        return perfis;
    }

    /** Diretórios onde o NSS costuma ser instalado no Linux (bibliotecas do sistema e do Firefox). */
    private static final String[] DIRETORIOS_NSS = { "/usr/lib/x86_64-linux-gnu", "/usr/lib/aarch64-linux-gnu",
            "/usr/lib/i386-linux-gnu", "/usr/lib64", "/usr/lib", "/usr/lib64/nss", "/usr/lib/nss", "/usr/lib/firefox",
            "/usr/lib64/firefox", "/opt/firefox" };

    /**
     *
     * Retorna os diretórios que contêm a biblioteca do NSS (libsoftokn3.so), na ordem de preferência
     */
    public static List<String> getCaminhosLibNSS() {
        List<String> caminhos = new ArrayList<String>();
        for (String diretorio : DIRETORIOS_NSS) {
            if (new File(diretorio, "libsoftokn3.so").isFile()) {
                caminhos.add(diretorio);
            }
        }
        return caminhos;
    }
}

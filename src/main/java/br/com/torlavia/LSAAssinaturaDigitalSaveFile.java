/*
 * Collects pairs of source path and target file name, asks the user for a folder with a Swing
 * chooser, and copies each source into that folder under its target name. The substituir field
 * holds the overwrite answer: null means the user is asked at the first existing file. The answer
 * is then reused for later files and later calls, unless it is preset with setSubstituir. Each
 * target name is checked to resolve to a path inside the chosen folder before anything is written.
 */
package br.com.torlavia;

import br.com.torlavia.util.LSGGenericUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LSAAssinaturaDigitalSaveFile {
    /**
     * Each entry is a JSON object with "path" for the source file and "fileName" for the name used
     * in the destination folder.
     */
    private JSONArray arquivos;
    private Boolean substituir;
    /**
     * true: o seletor aceita só diretórios; false: aceita também arquivos (usa-se o diretório do arquivo).
     */
    private boolean somenteDiretorios = true;
    
    public void setArquivos(JSONArray arquivos) {
        this.arquivos = arquivos;
    }

    public void setSomenteDiretorios(boolean somenteDiretorios) {
        this.somenteDiretorios = somenteDiretorios;
    }

    public void setSubstituir(Boolean substituir) {
        this.substituir = substituir;
    }
    
    /**
     * Created on first access so that addArquivo can append without a prior setArquivos.
     */
    public JSONArray getArquivos() {
        if (arquivos == null) {
            arquivos = new JSONArray();
        }
        return arquivos;
    }

    public Boolean getSubstituir() {
        return substituir;
    }
    
    public void addArquivo(String arquivoOriginal, String nomeDestino) {
        JSONObject objeto = new JSONObject();
        objeto.put("path", arquivoOriginal);
        objeto.put("fileName", nomeDestino);
        getArquivos().put(objeto);
    }
    
    private File getArquivoDestino(String path, String fileName) throws IOException {
        File fileOutput = new File(path + LSGGenericUtils.getSeparador() + fileName);
        File diretorio = new File(path).getCanonicalFile();
        File destino = fileOutput.getCanonicalFile();
        // Compares canonical paths. For folder "/tmp/out", the name "../x.pdf" resolves to
        // /tmp/x.pdf, which is outside /tmp/out and is rejected. A name of "." resolves to the
        // folder itself and is also rejected.
        if (!destino.toPath().startsWith(diretorio.toPath()) || destino.equals(diretorio)) {
            throw new IOException("Nome de arquivo inválido: " + fileName);
        }
        if(!fileOutput.exists()) {
            fileOutput.createNewFile();
            return fileOutput;
        }
        else {
            if (substituir == null) {
                int retSubst = LSGDialogMessage
                    .showConfirmMessage("O arquivo a ser salvo já existe no diretório selecionado. Deseja substitui-lo?");
                // Stored in the field, so the answer applies to every remaining file without
                // asking again.
                substituir = (retSubst == JOptionPane.YES_OPTION);
            }

            // Returning null signals that the user refused to overwrite.
            return (substituir ? fileOutput : null);
        }
    }
    
    public boolean doSalvaArquivosAssinados() throws IOException {
        JFileChooser jfcSalvarArquivo = new JFileChooser();
        jfcSalvarArquivo.setFileSelectionMode(somenteDiretorios ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_AND_DIRECTORIES);
        jfcSalvarArquivo.setApproveButtonText("Selecionar");
        
        // A null parent centres the dialog on the screen; cancelling skips the copy loop and the
        // method still returns true.
        int ret = jfcSalvarArquivo.showOpenDialog(null);

        if (ret == JFileChooser.APPROVE_OPTION) {
            String novoPath = jfcSalvarArquivo.getSelectedFile().getAbsolutePath();

            File fileDirectory = new File(novoPath);
            if (!fileDirectory.isDirectory()) {
                // When a file is selected, as FILES_AND_DIRECTORIES mode allows, its parent
                // directory becomes the destination.
                fileDirectory = fileDirectory.getParentFile();
            }
            
            for (int i = 0; i < arquivos.length(); i++) {
                JSONObject jsonObject = arquivos.getJSONObject(i);
                File fileOutput = getArquivoDestino(fileDirectory.toString(), jsonObject.getString("fileName"));
                    
                // Stops at the first refused overwrite; files already copied by earlier iterations
                // stay in place.
                if (fileOutput == null) {
                    // deve cancelar todo o salvamento.
                    return false;
                }
                    
                // FileOutputStream truncates an existing target before copyLarge streams the
                // bytes, and both streams are closed by try-with-resources.
                try (OutputStream arquivoAssinado = new FileOutputStream(fileOutput);
                        InputStream assinatura = new FileInputStream(jsonObject.getString("path"))) {
                    IOUtils.copyLarge(assinatura, arquivoAssinado);
                }
            }
        }
        
        return true;
    }
}

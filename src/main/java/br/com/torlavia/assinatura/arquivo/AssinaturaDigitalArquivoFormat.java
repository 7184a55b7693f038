/*
 * Converts signing data between raw bytes and text encodings. doEncodeByteArray and
 * doDecodeByteArray map bytes to and from hexadecimal or base64 text and return any other format
 * unchanged. doFormatDados applies one of them in place to an AssinaturaDigitalArquivo, reading
 * and rewriting its input or output file, or its in-memory content when the matching path is
 * empty, using getBytesFromPath and createFileFromBytes for the file work.
 */
package br.com.torlavia.assinatura.arquivo;

import br.com.torlavia.assinatura.enums.AssinaturaDigitalFormatoEnum;
import br.com.torlavia.assinatura.util.SystemLog;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class AssinaturaDigitalArquivoFormat
{
    public static byte[] doEncodeByteArray(AssinaturaDigitalFormatoEnum formatoDados, byte[] dados)
    {
        switch(formatoDados)
        {
            case HEXADECIMAL:
                // Two lowercase hex digits per byte, returned as bytes in the platform default
                // charset; e.g. {0x0A, 0xFF} becomes "0aff".
                return (new String(Hex.encodeHex(dados)).getBytes());
            case BASE64:
                return Base64.encode(dados).getBytes();
            default:
                return dados;
        }
    }
    
    public static byte[] doDecodeByteArray(AssinaturaDigitalFormatoEnum formatoDados, byte[] dados) throws DecoderException
    {
        switch(formatoDados)
        {
            case HEXADECIMAL:
                return Hex.decodeHex(new String(dados).toCharArray());
            case BASE64:
                // A null result from the decoder is turned into DecoderException so that
                // doFormatDados can report the failure.
                byte[] decodificado = Base64.decode(new String(dados));
                if(decodificado == null)
                    throw new DecoderException("Conteúdo Base64 inválido.");
                return decodificado;
            default:
                return dados;
        }
    }

    /**
     * Decodes when entrada is true and encodes otherwise; formats other than BASE64 and
     * HEXADECIMAL return true without touching the file or content.
     */
    public static boolean doFormatDados(AssinaturaDigitalArquivo arquivo, AssinaturaDigitalFormatoEnum formatoDados, boolean entrada)
    {
        byte[] dados = null;

        if(!(formatoDados == AssinaturaDigitalFormatoEnum.BASE64 || formatoDados == AssinaturaDigitalFormatoEnum.HEXADECIMAL))
            return true;
        
        try
        {
            String path = entrada ? arquivo.getPathEntrada() : arquivo.getPathSaida();
            
            // A non-empty path is read and later rewritten in place with the converted bytes;
            // otherwise conteudo is replaced.
            if(!path.equals(""))
                dados = getBytesFromPath(path);
            else
                dados = arquivo.getConteudo();

            if(entrada)
                dados = doDecodeByteArray(formatoDados, dados);
            else
                dados = doEncodeByteArray(formatoDados, dados);
                
            if(!path.equals(""))
                createFileFromBytes(path, dados);
            else
                arquivo.setConteudo(dados);
        }
        catch (DecoderException ex)
        {
            // Content that does not decode is left as is and reported to the caller, which must not sign it.
            return false;
        }
        catch (Exception ex)
        {
            // Any other exception is logged with its stack trace and the method still returns
            // true.
            SystemLog.log("Erro ao realizar a formatação de dados.", Level.WARNING);
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Método responsável por ler o arquivo em um byte[].
     * @param path= caminho
     * @return Byte[] do arquivo.
     */
    public static byte[] getBytesFromPath(String path)
    {
        InputStream is = null;
        try
        {
            is = new FileInputStream(path);
        } catch (FileNotFoundException ex)
        {
            SystemLog.log("Não foi possível localizar o arquivo." + path, Level.WARNING);
        }

        // Reads in 8 KiB chunks into memory; a read error is logged and the bytes read so far are
        // returned.
        byte[] buffer = new byte[8 * 1024];
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Starts writing the bytes in it
        int bytesRead;
        try
        {
            while ((bytesRead = is.read(buffer)) != -1)
            {
                output.write(buffer, 0, bytesRead);
            }
            is.close();
        } catch (IOException ex)
        {
            SystemLog.log("Não foi ler o arquivo." + path, Level.WARNING);
        }

        return output.toByteArray();
    }

    /**
     * Método responsável por criar o arquivo de forma binária.
     * @param path= Caminho.
     * @param dados= Dados binários.
     */
    public static void createFileFromBytes(String path, byte[] dados)
    {
        try
        {
            File file = new File(path);
            // The old file is deleted before writing, and an IOException is only logged, so
            // callers receive no signal that the write failed.
            file.delete();
             //for writing byte array to file 
            FileOutputStream os = new FileOutputStream(file);
            try
            {
                os.write(dados);
            }
            finally
            {
                os.close();
            }
        } catch (IOException ex)
        {
            SystemLog.log("Não foi possível salvar o arquivo." + path, Level.WARNING);
        }
    }
}

package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import javax.activation.FileTypeMap;

/**
 * Parte de uma estrutura MIME. Cont&eacute;m o nome do arquivo e o tipo de
 * conte&uacute;do, usados nos cabe&ccedil;alhos Content-Type e
 * Content-Disposition.
 */
public final class MimePart {

    /**
     * These names are matched by substring in parseMime and written as header names by toString.
     */
    final String contentTypeHeader = "Content-Type";
    final String contentDispositionHeader = "Content-Disposition";
    private String contentType;
    public String fileName;
    /**
     * Variaveis que nao precisam ser utilizadas
     */
    @SuppressWarnings("unused")
    private String headerValue;
    @SuppressWarnings("unused")
    private String mimeBoundary, mimeSubtype;
    @SuppressWarnings("unused")
    private String charsetName;
    @SuppressWarnings("unused")
    private String transferEncoding;
    /**
     * Construtor.
     *
     * @param nomeArquivo - Nome do arquivo.
     * @throws ExcecaoCMS - Exce&ccedil;&atilde;o gen&eacute;rica para
     * tratamento das exce&ccedil;&otilde;es do projeto
     */
    public MimePart(String nomeArquivo) throws ExcecaoCMS {
        if (nomeArquivo != null && !nomeArquivo.isEmpty()) {
            // When the name has no dot, "0" is looked up as the extension instead of the whole
            // name.
            String extensao = "0";
            String tipoArquivo = null;

            int pos = nomeArquivo.lastIndexOf('.');
            if (pos != -1) {
                // The extension keeps its dot and comes from the last dot only, e.g. "a.tar.gz"
                // gives ".gz".
                extensao = nomeArquivo.substring(pos);
            }

            // The match is case-sensitive, so ".XML" goes through FileTypeMap instead.
            if (".xml".equals(extensao)) {
                tipoArquivo = "application/xml";
            } else {
                // FileTypeMap takes a file name, so passing just ".ext" is enough for a suffix
                // lookup.
                FileTypeMap activationFileTypeMap = FileTypeMap.getDefaultFileTypeMap();
                tipoArquivo = activationFileTypeMap.getContentType(extensao);
            }

            this.fileName = nomeArquivo;
            this.contentType = tipoArquivo;
        } else {
            // A null or empty name is rejected, so this constructor never leaves fileName null.
            throw new ExcecaoCMS("excecao.signer.cades.estruturaMime.nomeArquivoNulo"); //$NON-NLS-1$
        }
    }
    /**
     * Construtor.
     */
    public MimePart() {
		// Both fields stay null here, so toString returns null for such an instance.
		super();
	}

	/**
     * Construtor.
     * @param nomeArquivo - Nome do arquivo.
     * @param tipoArquivo - Tipo do arquivo.
     */
    MimePart(String nomeArquivo, String tipoArquivo) {
        this.fileName = nomeArquivo;
        this.contentType = tipoArquivo;
    }

    /**
     * Verifica se a String procurada est&aacute; presente na String passada como par&acirc;metro.
     * @param procurado - String procurada
     * @param string - String normal.
     * @return true - se contem, false - se n&atilde;o.
     */
    @SuppressWarnings("unused")
    private static boolean containsText(String procurado, String string) {
        return string.contains(procurado);
    }
    /**
     * Retorna uma linha no formato do cabe&ccedil;alho MIME.
     * @param cabecalho - Cabe&ccedil;alho.
     * @param valor - Valor.
     * @return String - Linha formatada.
     */
    private String formatHeaderLine(String cabecalho, String valor) {
        // Each header line ends in CRLF, the MIME line separator, which parseMime also splits on.
        return cabecalho + ": " + valor + "\r\n"; //$NON-NLS-1$ //$NON-NLS-2$
    }
    /**
     * Limpa a string de caracteres inv&aacute;lidos.
     * @param string - String para limpar.
     * @return String limpa.
     */
    @SuppressWarnings("unused")
    private static String cleanParamValue(String string) {
        string = string.trim();

        int pos = string.indexOf(';');
        if (pos > 0) {
            string = string.substring(0, pos);
        }

        return string.replace("=", "").replace("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    /**
     * Extrai da estrutura MIME os dados do MimePart.
     * @param mimePart - estrutura MIME.
     * @return MimePart.
     * @throws ExcecaoCMS .
     */
    @SuppressWarnings("unused")
    private MimePart parseMime(String mimePart) throws ExcecaoCMS {
        if (mimePart != null && !mimePart.isEmpty()) {
            String contentType = null;
            String fileName = null;

            for (String item : mimePart.split("\r\n")) { //$NON-NLS-1$
                // Content-Type is tested first, so a line holding both names is read as
                // Content-Type.
                if (item.contains(contentTypeHeader)) {
                    contentType = extractParam(item, ": "); //$NON-NLS-1$
                } else if (item.contains(contentDispositionHeader)) {
                    // With `Content-Disposition: attachment;filename="a.txt"`, the text after
                    // "filename" is `="a.txt"`, which extractParam reduces to `a.txt`.
                    fileName = extractParam(item, "filename"); //$NON-NLS-1$
                }
            }

            // Either value may be null here; the two-argument constructor does no lookup or check.
            return new MimePart(fileName, contentType);
        } else {
            throw new ExcecaoCMS("excecao.signer.cades.estruturaMime.estruturaNula");
        }
    }
    /**
     * Retira o valor do par&acirc;metro passado.
     * @param param - par&acirc;metro.
     * @param data - dados.
     * @return String - com o valor.
     * @throws ExcecaoCMS - Exce&ccedil;&atilde;o gen&eacute;rica para tratamento das exce&ccedil;&otilde;es do projeto
     */
    static String extractParam(String param, String data) throws ExcecaoCMS {
        String ret = null;

        // The first argument is the text and the second the delimiter; String.split reads the
        // delimiter as a regular expression. Only the piece after the first match is used, and
        // null is returned when the delimiter is absent.
        String[] split = param.split(data);
        if (split.length > 1) {
            ret = split[1].trim();

            int pos = ret.indexOf(';');
            // A ';' at index 0 is not cut, since the test is pos > 0.
            if (pos > 0) {
                ret = ret.substring(0, pos);
            }

            ret = ret.replace("=", "").replace("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        return ret;
    }
    /**
     * Instancia um c&oacute;digo HASH.
     * @return c&oacute;digo HASH.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, so equal parts hash alike.
        result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
        result = prime * result + ((contentType == null) ? 0 : contentType.hashCode());
        return result;
    }
    /**
     * Compara com outro objeto MIME.
     * @param obj - Objeto.
     * @return true - se iguais, false - se n&atilde;o.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
			return true;
		}
        if (obj == null) {
			return false;
		}
        if (getClass() != obj.getClass()) {
			return false;
		}
        MimePart other = (MimePart) obj;
        if (fileName == null) {
            if (other.fileName != null) {
				return false;
			}
        } else if (!fileName.equals(other.fileName)) {
			return false;
		}
        if (contentType == null) {
            if (other.contentType != null) {
				return false;
			}
        } else if (!contentType.equals(other.contentType)) {
			return false;
		}
        return true;
    }
    /**
     * Retorna o nome do arquivo.
     * @return - nome do arquivo.
     */
    @SuppressWarnings("unused")
    private String getFileName() {
        return fileName;
    }
    /**
     * Retorna o tipo do arquivo a partir da extens&atilde;o; ".xml" resulta em "application/xml".
     * @param extensao - da String.
     * @return - Tipo do arquivo.
     */
    @SuppressWarnings("unused")
    private static String contentTypeFor(String extensao) {
        if (".xml".equals(extensao)) { //$NON-NLS-1$
			return "application/xml";
		}
        FileTypeMap activationFileTypeMap = FileTypeMap.getDefaultFileTypeMap();
        return activationFileTypeMap.getContentType(extensao);
    }
    /**
     * Retorna o tipo do arquivo.
     * @return - tipo do arquivo.
     */
    @SuppressWarnings("unused")
    private String getContentType() {
        return contentType;
    }
    /**
     * Cria uma representa&ccedil;&atilde;o em String.
     * @return String - representa&ccedil;&atilde;o em String.
     */
    @Override
    public final String toString() {
        String ret = null;

        // Content-Type comes first and Content-Disposition second; each line is written only when
        // its field is set.
        if (contentType != null) {
            ret = formatHeaderLine(contentTypeHeader, contentType);
        }

        if (this.fileName != null) {
            // For fileName "a.xml" this adds `Content-Disposition: attachment;filename="a.xml"`
            // plus CRLF.
            ret = (ret == null ? "" : ret) + formatHeaderLine(contentDispositionHeader, "attachment;" +
                    "filename=\"" //$NON-NLS-1$ //$NON-NLS-2$
                    + this.fileName + "\""); //$NON-NLS-1$
        }

        return ret;
    }
}

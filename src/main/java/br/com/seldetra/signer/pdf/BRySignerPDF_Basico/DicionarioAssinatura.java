/*
 * Reads one PDF signature field into public fields. The constructor takes the field dictionary and
 * follows its V entry to the signature dictionary. From there it copies Filter, SubFilter, the
 * field name, contact, location, reason and signing time. carregarConteudo stores the Contents
 * bytes, then the four ByteRange integers, then a SHA-1 string of those bytes; the hash comes last
 * because calcularHash reads byteRange. The permission level comes from the first Reference's
 * TransformParams. Certificates are parsed from Cert only for the adbe.x509.rsa_sha1 subfilter.
 * Failures while reading the date, the contents or the certificates are swallowed, and those
 * fields keep their defaults.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.enums.TipoRestricaoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

/**
 * Representa um dicionrio de assinatura do padro PDF. Esse dicionrio contm as informaes pertinentes
 * assinatura do documento.
 */
public final class DicionarioAssinatura {
    public String nomeCampo;
    public String filtro;
    public String subFiltro;
    /**
     * Created before Contents is read, so it can be non-null even when reading failed. On success
     * it holds the bytes COSString returns, already written and closed.
     */
    public FileHandlerOutputStream conteudoAssinatura;
    /**
     * Holds [offset1, length1, offset2, length2] as read from ByteRange, and must be set before
     * calcularHash runs.
     */
    public int[] byteRange;
    public String contato;
    public String localizacao;
    public String motivo;
    /**
     * Stays null when M is missing or getDate fails, because the constructor catches the resulting
     * exception.
     */
    public Date dataAssinatura;
    public TipoRestricaoEnum tipoRestricao;
    public X509Certificado certificadoEntidadeFinal;
    /**
     * Starts empty, so it is non-null even without V or Cert. carregarCertificados replaces it and
     * fills it only with certificates that are not end-entity ones.
     */
    public List<X509Certificado> certificados = new ArrayList<X509Certificado>();
    /**
     * SHA-1 string of the Contents bytes themselves, not of the signed ranges. It is null if
     * loading or the size check failed, and empty if hashing threw.
     */
    public String hashConteudo;

    /**
     * Constri um objeto <code>DicionarioAssinatura</code> a partir de um dicionrio do tipo COSDictionary.
     *
     * @param referencia
     *          o dicionrio do campo de assinatura
     */
    public DicionarioAssinatura(final COSDictionary referencia) {
        // V holds the signature dictionary. A field without one leaves every field null except
        // certificados.
        final COSDictionary assinatura = (COSDictionary) referencia.getDictionaryObject(COSName.V);
        if (assinatura != null) {
            filtro = assinatura.getNameAsString(COSName.FILTER);
            subFiltro = assinatura.getNameAsString(COSName.SUB_FILTER);
            // Runs before the other reads and catches its own failures, so the remaining fields
            // are still filled.
            carregarConteudo(assinatura);
            // The field name is taken from T in the field dictionary, not from the signature
            // dictionary.
            this.nomeCampo = referencia.getString(COSName.T);
            this.contato = assinatura.getString(COSName.CONTACT_INFO);
            this.localizacao = assinatura.getString(COSName.LOCATION);
            this.motivo = assinatura.getString(COSName.REASON);
            try {
                this.dataAssinatura = assinatura.getDate(COSName.M).getTime();
            } catch (final Exception e) {
                // Ignore
            }
            // obterPermissao returns P, or 0 when any step of the Reference path is missing. The
            // value is used directly as an ordinal, so 0 selects the first TipoRestricaoEnum
            // constant, and P must lie within the enum's range.
            this.tipoRestricao = TipoRestricaoEnum.values()[obterPermissao(assinatura)];

            // Certificates are read from Cert only for this subfilter. For any other subfilter
            // certificados stays empty and certificadoEntidadeFinal stays null.
            if ("adbe.x509.rsa_sha1".equals(subFiltro)) carregarCertificados(assinatura);

        }
    }

    /**
     * Recupera os Certificados em um Dicionrio de assinatura.
     *
     * @param assinatura
     */
    private void carregarCertificados(final COSDictionary assinatura) {
        try {
            final COSBase objeto = assinatura.getDictionaryObject(COSName.getPDFName("Cert"));
            // Replaced before parsing. If parsing fails part-way, the certificates already added
            // are kept.
            this.certificados = new ArrayList<X509Certificado>();
            // A single string holds one certificate. It becomes the end-entity certificate without
            // any isEntidadeFinal check, and certificados stays empty.
            if (objeto instanceof COSString) {
                final COSString certificadoString = (COSString) objeto;
                final ByteArrayInputStream bais = new ByteArrayInputStream(certificadoString.getBytes());
                this.certificadoEntidadeFinal = new X509Certificado(bais);
            } else {
                // Otherwise Cert is taken as an array. A missing entry makes this loop throw, and
                // the catch leaves the list empty. If several certificates report end-entity, the
                // last one wins.
                for (final COSBase cosBaseAux : ((COSArray) objeto)) {
                    final COSString certificadoString = (COSString) cosBaseAux;
                    final ByteArrayInputStream bais = new ByteArrayInputStream(certificadoString.getBytes());
                    final X509Certificado certificado = new X509Certificado(bais);
                    if (certificado.isEntidadeFinal()) {
                        this.certificadoEntidadeFinal = certificado;
                    } else {
                        certificados.add(certificado);
                    }
                }
            }
        } catch (final Exception e) {
            // Ignore
        } // catch
    } // carregarCertificados

    /**
     * Carrega o ByteRange da Assinatura.
     *
     * @param assinatura
     */
    private void carregarByteRange(final COSDictionary assinatura) {
        // Reads the four ByteRange integers with the same steps as carregarConteudo. Here a
        // missing or non-integer entry is not caught and propagates to the caller.
        final COSArray byteRangeNoArray = (COSArray) assinatura.getDictionaryObject(COSName.BYTERANGE);
        final int byteRange0 = ((COSInteger) byteRangeNoArray.getObject(0)).intValue();
        final int byteRange1 = ((COSInteger) byteRangeNoArray.getObject(1)).intValue();
        final int byteRange2 = ((COSInteger) byteRangeNoArray.getObject(2)).intValue();
        final int byteRange3 = ((COSInteger) byteRangeNoArray.getObject(3)).intValue();
        byteRange = new int[]{byteRange0, byteRange1, byteRange2, byteRange3};
    }

    /**
     * Carrega o Contedo da Assinatura, o ByteRange e o hash do contedo.
     *
     * @param assinatura
     */
    private void carregarConteudo(final COSDictionary assinatura) {
        try {
            conteudoAssinatura = new FileHandlerOutputStream();
            // getBytes returns the decoded bytes, half as many as the hex digits. A missing
            // Contents throws here, leaving byteRange and hashConteudo null.
            final byte[] conteudo = ((COSString) assinatura.getDictionaryObject(COSName.CONTENTS)).getBytes();
            conteudoAssinatura.write(conteudo);
            conteudoAssinatura.close();

            final COSArray byteRangeNoArray = (COSArray) assinatura.getDictionaryObject(COSName.BYTERANGE);
            final int byteRange0 = ((COSInteger) byteRangeNoArray.getObject(0)).intValue();
            final int byteRange1 = ((COSInteger) byteRangeNoArray.getObject(1)).intValue();
            final int byteRange2 = ((COSInteger) byteRangeNoArray.getObject(2)).intValue();
            final int byteRange3 = ((COSInteger) byteRangeNoArray.getObject(3)).intValue();
            // Must be assigned before calcularHash, which reads this field rather than taking it
            // as a parameter.
            byteRange = new int[]{byteRange0, byteRange1, byteRange2, byteRange3};
            this.hashConteudo = calcularHash(conteudo);
        } catch (final Exception e) {
            // Ignore
        } // catch
    } // carregarConteudo

    /**
     * Calcula o hash do conteudo de uma assinatura em um pdf.
     *
     * @param conteudoAssinatura
     * @return o hash SHA1 do conteudo, ou vazio em caso de falha
     */
    private String calcularHash(final byte[] conteudoAssinatura) {
        // tamanho do espaco reservado entre os ByteRanges, sem os delimitadores e em bytes (hex / 2)
        final long tamanhoReservado = ((long) byteRange[2] - byteRange[1] - 2) / 2;
        // Example: ByteRange [0, 1000, 1514, 500] gives (1514 - 1000 - 2) / 2 = 256, so Contents
        // must be exactly 256 bytes. A mismatch is caught in carregarConteudo and hashConteudo
        // stays null. The formula treats byteRange[1] as the start of the gap, which holds when
        // byteRange[0] is 0.
        if (tamanhoReservado != conteudoAssinatura.length) {
            throw new IllegalArgumentException("ByteRange incompativel com o conteudo da assinatura");
        }
        // The lengths already match, so the copy has the same size and bytes as the input.
        final byte[] novoConteudo = new byte[(int) tamanhoReservado];
        System.arraycopy(conteudoAssinatura, 0, novoConteudo, 0, conteudoAssinatura.length);

        try {
            // SHA-1 is fixed here, whatever the subfilter or the signature's own digest algorithm.
            return X509Util.calcularHashString(AlgoritmoHash.SHA1, novoConteudo);
        } catch (final ExcecaoX509UtilCalcularHash excecaoX509UtilCalcularHash) {
            return "";
        } // catch
    } // calcularHash

    /**
     * Recupera a permisso de um documento assinado. Essa permisso faz parte de um objeto Reference, que faz parte da assinatura.
     *
     * @param assinatura
     *          a assinatura que contm a permisso
     * @return a permisso extrada
     */
    private static int obterPermissao(final COSDictionary assinatura) {
        COSArray referencias;
        // Reference must be an array whose first entry carries TransformParams. A missing or empty
        // array yields 0.
        if ((referencias = (COSArray) assinatura.getDictionaryObject("Reference")) == null || referencias.size() == 0) return 0;
        COSDictionary transformParamsDict;
        if ((transformParamsDict = obterTransformParams(referencias)) == null) return 0;
        COSInteger dictionaryObject;
        // P is read from TransformParams, and 0 is returned when it is absent. Example: P of 2
        // returns 2, which the constructor uses as the enum index.
        if ((dictionaryObject = (COSInteger) transformParamsDict.getDictionaryObject("P")) == null) return 0;
        return dictionaryObject.intValue();
    }

    /**
     * Recupera os parmetros de transformao de uma assinatura.
     *
     * @param assinatura
     * @return uma propriedade de uma assinatura
     */
    private static COSDictionary obterTransformParams(final COSArray assinatura) {
        final COSDictionary transformParams;
        // Only the first reference is examined. When it is an indirect object,
        // COSObject.getDictionaryObject resolves it before TransformParams is looked up.
        if (assinatura.get(0) instanceof COSObject) {
            transformParams = (COSDictionary) ((COSObject) assinatura.get(0)).getDictionaryObject(COSName.getPDFName("TransformParams"));
        } else {
            COSDictionary item;
            // A null direct entry returns null, which obterPermissao maps to 0.
            if ((item = (COSDictionary) assinatura.get(0)) == null) return null;
            transformParams = (COSDictionary) item.getDictionaryObject("TransformParams");
        }
        return transformParams;
    }

    /**
     * These private accessors return the stored fields as they are, so getByteRange and
     * getCertificados return the same array and list this object holds.
     */
    private String getFiltro() {
        return filtro;
    }

    private String getSubFiltro() {
        return subFiltro;
    }

    private FileHandlerOutputStream getConteudoAssinatura() {
        return conteudoAssinatura;
    }

    private int[] getByteRange() {
        return byteRange;
    }

    private String getNomeCampo() {
        return nomeCampo;
    }

    private String getContato() {
        return contato;
    }

    private String getLocalizacao() {
        return localizacao;
    }

    private String getMotivo() {
        return motivo;
    }

    private Date getDataAssinatura() {
        return dataAssinatura;
    }

    private TipoRestricaoEnum getTipoRestricao() {
        return tipoRestricao;
    }

    private X509Certificado getCertificadoEntidadeFinal() {
        return certificadoEntidadeFinal;
    }

    private List<X509Certificado> getCertificados() {
        return certificados;
    }

    private String getHashConteudo() {
        return hashConteudo;
    }
}

/*
 * Parses an OCSP basic response into plain fields: responder identity, signing time, one
 * RespostaIndividual per certificate, nonce, signature algorithm, signature and embedded
 * certificates. The input is either a DER stream or a BasicOCSPResp supplied by a subclass.
 * parseBasicResponse fills every field and runs once per instance, since it appends to the lists.
 * Revocation queries scan the parsed entries by serial number, and signature checks use the kept
 * BasicOCSPResp. Equality and hashCode rest on a cached SHA-1 of getEncoded, which a subclass may
 * redefine.
 */
package br.com.seldetra.x509.ocsp;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.lcr.StatusRevogacao;
import br.com.seldetra.x509.ocsp.excecoes.ExcecaoOCSP;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.SingleResp;

/**
 * Resposta Basica de Uma Resposta OCSP. Contem fatores comuns entre objetos.
 * 
 */
public class RespostaOCSPBasica {


    /* DN do emissor da resposta */
    protected X509DistinguishedName dnSignatario;

    /* Identificador da fonte que assinou a resposta */
    protected String chaveEntidadeSignatario;

    /* Data/hora de quando a resposta foi assinada */
    protected Date dataDaAssinatura;

    /* Respostas de cada fonte da requisicao */
    protected List<RespostaIndividual> respostas = new ArrayList<RespostaIndividual>();

    /* Protecao contra response replay attack */
    protected byte[] nonce;

    /* Algoritmo de assinatura utilizado na resposta */
    protected AlgoritmoAssinatura algoritmoAssinatura;

    /* Assinatura da resposta */
    protected byte[] assinatura;

    /* Certificados utilizados para verificar a assinatura da resposta */
    protected List<X509Certificado> certificados = new ArrayList<X509Certificado>();

    /**
     * Kept for isEmitida and getEncoded. It stays null if parseBasicResponse never runs; isEmitida
     * then returns false through its catch, and getEncoded returns the stored field.
     */
    protected BasicOCSPResp basicOCSPResp;

    /**
     * First embedded certificate that matches the responder id, either by entity key or by subject
     * name. Null when no certificate matches or none is embedded.
     */
    protected X509Certificado signatario;

    private byte[] encoded;

    /**
     * SHA-1 of getEncoded, computed on first use and then reused, including by the subclass's own
     * getHashBasica. An empty array marks a failed hash.
     */
    protected byte[] hash;

    public RespostaOCSPBasica(InputStream in) throws ExcecaoOCSP {
        try {
            // Reads one ASN.1 object and expects a BasicOCSPResponse. Any parsing failure,
            // including a wrong structure, surfaces as ExcecaoOCSP.
            ASN1InputStream bIn = new ASN1InputStream(in);
            BasicOCSPResponse resp = BasicOCSPResponse.getInstance(bIn.readObject());
            BasicOCSPResp bResp = new BasicOCSPResp(resp);
            bIn.close();
            parseBasicResponse(bResp);
        } catch (Exception e) {
            throw new ExcecaoOCSP(e);
        }
    }

    /**
     * Leaves every field at its default, so a subclass can parse the enclosing structure itself
     * and call parseBasicResponse afterwards.
     */
    protected RespostaOCSPBasica() {

    }

    protected void parseBasicResponse(BasicOCSPResp basicResponse) throws OCSPException, NoSuchProviderException,
            ExcecaoCertificado, IOException {

        this.basicOCSPResp = basicResponse;

        /* Recuperar o identificador do respondedor */
        ResponderID responderId = basicOCSPResp.getResponderId().toASN1Object();
        // The responder is identified either by a key hash or by a name, so only one of
        // chaveEntidadeSignatario and dnSignatario is set. The signer search below uses whichever
        // one is present.
        if (responderId.getKeyHash() != null) {
            chaveEntidadeSignatario = X509Util.toHexString(responderId.getKeyHash());
        } else {
            dnSignatario = new X509DistinguishedName(responderId.getName().getEncoded(ASN1Encoding.DER));
        }

        /* Recuperar a data em que a resposta foi assinada */
        dataDaAssinatura = basicOCSPResp.getProducedAt();

        /* Recuperar as respostas */
        for (SingleResp resp : basicOCSPResp.getResponses()) {
            respostas.add(new RespostaIndividual(resp));
        }

        /* Recuperar o nonce */
        nonce = basicOCSPResp.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());

        /* Recuperar o OID do algoritmo utilizado para assinar a resposta */
        algoritmoAssinatura = AlgoritmoAssinatura.getAlgoritmo(basicOCSPResp.getSignatureAlgOID());

        /* Recuperar a assinatura da resposta */
        assinatura = basicOCSPResp.getSignature();

        /* Recuperar o(s) certificado(s) utilizados para verificar a assinatura da resposta */
        X509Certificate[] certs = basicOCSPResp.getCerts("BC");
        // Every embedded certificate is kept, whether or not it signed, and an absent list leaves
        // certificados empty. getCerts above names the BC provider, which must already be
        // registered with Security.
        if (certs != null) {
            for (X509Certificate cert : certs) {
                X509Certificado fonteCertificado = new X509Certificado(cert);
                certificados.add(fonteCertificado);

                /* Determinar o certificado do signatario da resposta */
                if (signatario == null) {
                    // Only the first match is taken. A key-hash responder is compared with the
                    // certificate's getChaveDeEntidade value, and a named responder with the
                    // certificate's subject principal.
                    if ((chaveEntidadeSignatario != null)
                            && chaveEntidadeSignatario.equals(fonteCertificado.getChaveDeEntidade())) {
                        signatario = fonteCertificado;
                    } else if (dnSignatario != null && dnSignatario.toX500Principal().equals(
                            fonteCertificado.getX509Certificate().getSubjectX500Principal())) {
                        signatario = fonteCertificado;
                    }
                }
            }
        }
    }

    /**
     * Resposta Basica
     * 
     * @return
     */
    public BasicOCSPResp getBasicOCSPResp() {
        return basicOCSPResp;
    }


    /**
     * Distinguished Name do emissor da resposta
     * 
     * @return
     */
    public X509DistinguishedName getDnSignatario() {
        return dnSignatario;
    }

    /**
     * Identificador da fonte que assinou a resposta
     * 
     * @return Hexadecimal
     */
    public String getChaveEntidadeSignatario() {
        return chaveEntidadeSignatario;
    }

    /**
     * data da assinatura
     * 
     * @return
     */
    public Date getDataDaAssinatura() {
        return dataDaAssinatura;
    }

    /**
     * Resposta individual de cada certificado.
     * 
     * @return
     */
    public List<RespostaIndividual> getRespostas() {
        return respostas;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public AlgoritmoAssinatura getAlgoritmoAssinatura() {
        return algoritmoAssinatura;
    }

    /**
     * Assinatura da resposta.
     * 
     * @return
     */
    public byte[] getAssinatura() {
        return assinatura;
    }

    public List<X509Certificado> getCertificados() {
        return certificados;
    }

    /**
     * Certificado usado para assinar a resposta.
     * 
     * @return
     */
    public X509Certificado getSignatario() {
        return signatario;
    }

    /**
     * Verificar se a resposta foi emitida pela fonte passada como pârametro.
     * 
     * @param fonte
     * @return
     */
    public boolean isEmitida(X509Certificado fonte) {
        try {
            // Checks the response signature with the given certificate's public key through the BC
            // provider. Any failure, including a missing provider or an unparsed response, returns
            // false instead of throwing.
            return basicOCSPResp.verify(fonte.getX509Certificate().getPublicKey(), "BC");
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Verificar se o certificado est&aacute; revogado
     * 
     * @param certificado
     * @return
     */
    public boolean isRevogado(X509Certificado certificado) {
        return isRevogado(certificado.getNumeroSerial(), null);
    }

    public boolean isRevogado(X509Certificado certificado, Date data) {
        return isRevogado(certificado.getNumeroSerial(), data);
    }

    public boolean isRevogado(BigInteger numeroSerial) {
        return isRevogado(numeroSerial, null);
    }

    public boolean isRevogado(BigInteger numeroSerial, Date data) {

        // statusRevogacao is non-null only for entries that RespostaIndividual marked REVOGADO, so
        // valid and unknown entries never count. A null data means the current time, fixed at the
        // first matching entry.
        for (RespostaIndividual respostaIndividual : respostas) {
            if (respostaIndividual.getNumeroSerial().equals(numeroSerial)
                    && respostaIndividual.getStatusRevogacao() != null) {

                if (data == null) {
                    data = new Date();
                }
                // The check is strict: a certificate revoked at 10:00 is not revoked at 10:00,
                // only at 10:00:00.001 or later.
                if (respostaIndividual.getStatusRevogacao().getDataRevogacao().before(data)) {
                    return true;
                }
            }
        }
        return false;
    }

    public StatusRevogacao getStatusRevogacao(BigInteger numeroSerial, Date dataReferencia) {

        StatusRevogacao retorno = null;

        for (RespostaIndividual respostaIndividual : respostas) {
            // Same rule as isRevogado, but with a required reference date and a richer result. The
            // first revoked entry whose revocation precedes dataReferencia yields a
            // StatusRevogacao linked to this response; otherwise the result is null.
            if (respostaIndividual.getNumeroSerial().equals(numeroSerial)
                    && respostaIndividual.getStatusCertificadoOCSP() == StatusCertificadoOCSP.REVOGADO) {
                StatusRevogacao status = respostaIndividual.getStatusRevogacao();
                Date dataRevogacao = status.getDataRevogacao();
                if (dataRevogacao.before(dataReferencia)) {
                    return new StatusRevogacao(dataRevogacao, status.getMotivoRevogacao(), this);
                }
            }
        }
        return retorno;
    }

    public byte[] getEncoded() {
        // Encodes only the basic response and stores it in encoded. An IOException gives an empty
        // array, and with no parsed response the stored value, initially null, is returned.
        if (basicOCSPResp != null) {
            try {
                encoded = basicOCSPResp.getEncoded();
            } catch (IOException e) {
                encoded = new byte[0];
            }
        }
        return encoded;
    }

    @Override
    public int hashCode() {
        int hash = 51;
        // hashCode and equals both derive from the cached SHA-1, so two responses with identical
        // encodings are equal. When hashing fails, the empty array gives an Arrays.hashCode of 1
        // and a result of 52.
        hash += Arrays.hashCode(getHashBasica());
        return hash;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof RespostaOCSPBasica)) {
            return false;
        }

        RespostaOCSPBasica respostaOCSPBasica = (RespostaOCSPBasica) obj;

        return Arrays.equals(getHashBasica(), respostaOCSPBasica.getHashBasica());
    }

    /**
     * getEncoded is called virtually, so on a RespostaOCSP instance this hashes the whole OCSP
     * response encoding.
     */
    private byte[] getHashBasica() {
        if (hash == null) {
            try {
                hash = X509Util.calcularHash(AlgoritmoHash.SHA1, getEncoded());
            } catch (ExcecaoX509UtilCalcularHash e) {
                hash = new byte[0];
            }
        }
        return hash;
    }
}

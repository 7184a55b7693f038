package br.com.seldetra.x509.carimbo;

import static br.com.seldetra.x509.carimbo.enums.BRyAtributosRequisicao.OID_EXTENSAO_ASSINATURA;
import static br.com.seldetra.x509.carimbo.enums.BRyAtributosRequisicao.OID_EXTENSAO_CERTIFICADO;
import static br.com.seldetra.x509.carimbo.enums.BRyAtributosRequisicao.OID_EXTENSAO_DETACHED;

import br.com.seldetra.x509.carimbo.enums.BRyAtributosRequisicao;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoRequisicaoInvalida;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.util.encoders.Hex;

/**
 * A classe Requisicao é responsável por representar requisições do tipo TSA - RFC 3161.
 * É possível através desta classe criar uma requisição direcionada à um servidor de carimbos
 * através do método getTimeStampRequest ou getRequisicao.
 *
 */
public class Requisicao {

    /** Chave contendo a mensagem de requisição inválida. */
    private static final String CHAVE_ERRO_FORMATO = "excecao.x509.carimbo.requisicao.formato";

    /** Algoritmo de hash calculado sobre os dados para carimbo. */
    private AlgoritmoHash algoritmoHash;

    /** Versão da requisição. */
    private DERInteger versao;

    /** O valor para certReq. */
    private DERBoolean certReq;

    /** Hash da mensagem à ter o carimbo gerado. */
    private byte[] hashMensagem;

    /** Número um uso. */
    private BigInteger nonce;

    /** OID da politica utilizada. */
    private String reqPolicy;

    /**  Dados da requisição. */
    private TimeStampRequest timeStampRequest;

    /** Hash hexadecimal utilizado na requisição. */
    private String hashHexadecimal;

    /**  Dados da requisição assinados. */
    private byte[] requisicaoAssinada;

    /** Map contendo as extensoes existentes. */
    private Map<String, byte[]> extensoes = new HashMap<String, byte[]>();

    /**
     * Instancia uma nova Requisicao.
     */
    public Requisicao() {
        // With no stream or bytes to parse, timeStampRequest stays null, so getTimeStampRequest
        // builds a new request from these fields. The hash has no default and must be set with
        // setHash first.
        this.nonce = null;
        this.algoritmoHash = AlgoritmoHash.SHA1;
        this.reqPolicy = BRyAtributosRequisicao.OID_POLITICA_BRY.getOID();
        this.certReq = new DERBoolean(false);
        this.versao = new DERInteger(1);
    }

    /**
     * Instancia uma nova Requisicao a partir de um InputStream contendo um TimeStampRequest.
     * @param inputStream InputStream com o TimeStampRequest à ser usado na requisição.
     * @throws ExcecaoRequisicaoInvalida Exceção utilizada para representar erros de criação de requisições.
     *
     */
    public Requisicao(final InputStream inputStream) throws ExcecaoRequisicaoInvalida {
        // Any failure, from parsing or from an unrecognized imprint algorithm OID, is rethrown as
        // ExcecaoRequisicaoInvalida with the format key.
        try {
            // Once this field is set, getTimeStampRequest always returns it. Later setters and
            // extension calls therefore do not change what getRequisicao encodes.
            this.timeStampRequest = new TimeStampRequest(inputStream);
            this.algoritmoHash = AlgoritmoHash.getAlgoritmo(this.timeStampRequest.getMessageImprintAlgOID().getId());
            this.versao = new DERInteger(this.timeStampRequest.getVersion());
            this.certReq = new DERBoolean(this.timeStampRequest.getCertReq());
            this.hashMensagem = this.timeStampRequest.getMessageImprintDigest();
            // The hex form is uppercase: {0x0A, 0xFF} gives "0AFF".
            this.hashHexadecimal = new String(Hex.encode(this.hashMensagem)).toUpperCase();
            this.nonce = this.timeStampRequest.getNonce();
            this.reqPolicy = this.timeStampRequest.getReqPolicy() == null ? null : this.timeStampRequest.getReqPolicy().getId();
        } catch (final Exception e) {
            throw new ExcecaoRequisicaoInvalida(CHAVE_ERRO_FORMATO, e);
        }
    }

    /**
     * Instancia uma nova Requisicao a partir de um TimeStampReq.
     * @param timestampRequest TimeStampReq à ser usado na requisição.
     * @throws ExcecaoRequisicaoInvalida Exceção utilizada para representar erros de criação de requisições.
     *
     */
    public Requisicao(final TimeStampReq timestampRequest) throws ExcecaoRequisicaoInvalida {
        try {
            this.timeStampRequest = new TimeStampRequest(timestampRequest);
            this.algoritmoHash = AlgoritmoHash.getAlgoritmo(this.timeStampRequest.getMessageImprintAlgOID().getId());
            this.versao = new DERInteger(this.timeStampRequest.getVersion());
            this.certReq = new DERBoolean(this.timeStampRequest.getCertReq());
            this.hashMensagem = this.timeStampRequest.getMessageImprintDigest();
            this.hashHexadecimal = new String(Hex.encode(this.hashMensagem)).toUpperCase();
            this.nonce = this.timeStampRequest.getNonce();
            this.reqPolicy = this.timeStampRequest.getReqPolicy() == null ? null : this.timeStampRequest.getReqPolicy().getId();
        } catch (final Exception e) {
            throw new ExcecaoRequisicaoInvalida(CHAVE_ERRO_FORMATO, e);
        }
    }

    /**
     * Instancia uma nova Requisicao copiando os atributos de outra requisição.
     * @param requisicao Requisição cujos atributos serão copiados.
     */
    public Requisicao(final Requisicao requisicao) {
        // This is a shallow copy. The arrays, the parsed request and the extension map are shared,
        // so addExtensao on the copy also changes the original.
        this.algoritmoHash = requisicao.algoritmoHash;
        this.certReq = requisicao.certReq;
        this.hashMensagem = requisicao.hashMensagem;
        this.hashHexadecimal = requisicao.hashHexadecimal;
        this.nonce = requisicao.nonce;
        this.reqPolicy = requisicao.reqPolicy;
        this.timeStampRequest = requisicao.timeStampRequest;
        this.requisicaoAssinada = requisicao.requisicaoAssinada;
        this.versao = requisicao.versao;
        this.extensoes = requisicao.extensoes;
    }

    /**
     * Instancia uma nova Requisicao a partir da sequencia de bytes de um TimeStampRequest.
     * @param dados TimeStampRequest usado na requisição.
     * @throws ExcecaoRequisicaoInvalida Exceção utilizada para representar erros de criação de requisições.
     *
     */
    public Requisicao(final byte[] dados) throws ExcecaoRequisicaoInvalida {
        try {
            this.timeStampRequest = new TimeStampRequest(dados);
            this.algoritmoHash = AlgoritmoHash.getAlgoritmo(this.timeStampRequest.getMessageImprintAlgOID().getId());
            this.versao = new DERInteger(this.timeStampRequest.getVersion());
            this.certReq = new DERBoolean(this.timeStampRequest.getCertReq());
            this.hashMensagem = this.timeStampRequest.getMessageImprintDigest();
            this.hashHexadecimal = new String(Hex.encode(this.hashMensagem)).toUpperCase();
            this.nonce = this.timeStampRequest.getNonce();
            this.reqPolicy = this.timeStampRequest.getReqPolicy() == null ? null : this.timeStampRequest.getReqPolicy().getId();
        } catch (final Exception e) {
            throw new ExcecaoRequisicaoInvalida(CHAVE_ERRO_FORMATO, e);
        }
    }

    /**
     * Obtém os dados assinados da requisicao.
     * @return Dados assinados da requisicao.
     *
     */
    public byte[] getRequisicaoAssinada() {
        return requisicaoAssinada;
    }

    /**
     * Define os dados assinados da requisicao.
     * @param requisicaoAssinada Dados assinados da requisicao.
     *
     */
    public void setRequisicaoAssinada(final byte[] requisicaoAssinada) {
        this.requisicaoAssinada = requisicaoAssinada;
    }

    /**
     * Obter o algoritmo usado na requisição.
     * @return Algoritmo de hash usado na requisição.
     *
     */
    public AlgoritmoHash getAlgoritmoHash() {
        return this.algoritmoHash;
    }

    /**
     * Indica que o servidor de tempo obrigatoriamente deve acrescentar o certificado ao pacote PKCS#7.
     * @return True caso a tsa inclua o certificado no pacote PKCS#7, False caso contrario.
     *
     */
    public DERBoolean getCertReq() {
        return this.certReq;
    }

    /**
     * Obter hash da mensagem à ser carimbada.
     * @return Hash da mensagem a ser carimbada.
     *
     */
    public byte[] getHash() {
        return this.hashMensagem;
    }

    /**
     * Obter hash da mensagem a ser carimbada no formato hexadecimal.
     * @return Hash hexadecimal da mensagem a ser carimbada.
     *
     */
    public String getHashAsHexString() {
        return this.hashHexadecimal;
    }

    /**
     * Obter Nonce utilizado na requisição.
     * @return Nonce utilizado na requisição.
     *
     */
    public BigInteger getNonce() {
        return this.nonce;
    }

    /**
     * Obter o OID da politica utilizada para gerar a requisição.
     * @return Politica utilizada para gerar a requisição.
     *
     */
    public String getReqPolicy() {
        return this.reqPolicy;
    }

    /**
     * Obter as extensões criticas utilizadas na requisição.
     * @return Extensões criticas utilizadas na requisição.
     *
     */
    public List<String> getExtensoesCriticas() {
        final List<String> extensoesCriticas = new ArrayList<String>();
        // This reads the parsed request, or one generated from the fields, so a parsed request or
        // a hash is needed. Entries that are not String are dropped.
        final Iterator<?> iterator = this.getTimeStampRequest().getCriticalExtensionOIDs().iterator();
        while (iterator.hasNext()) {
            final Object extensao = iterator.next();
            if (extensao instanceof String) {
                extensoesCriticas.add((String) extensao);
            }
        }
        return extensoesCriticas;
    }

    /**
     * Obter as extensões não criticas utilizadas na requisição.
     * @return Extensões não criticas utilizadas na requisição.
     *
     */
    public List<String> getExtensoesNaoCriticas() {
        final List<String> extensoesCriticas = new ArrayList<String>();
        // This has the same precondition as getExtensoesCriticas.
        final Iterator<?> iterator = this.getTimeStampRequest().getNonCriticalExtensionOIDs().iterator();
        while (iterator.hasNext()) {
            final Object extensao = iterator.next();
            if (extensao instanceof String) {
                extensoesCriticas.add((String) extensao);
            }
        }
        return extensoesCriticas;
    }

    /**
     * Obter o valor de uma extensão através do seu OID.
     * @return Valor da extensão solicitada.
     *
     */
    public byte[] getValorExtensao(final String oid) {
        // This has the same precondition as getExtensoesCriticas.
        final Extension extensao = this.getTimeStampRequest().getExtension(new ASN1ObjectIdentifier(oid));
        try {
            return extensao == null ? null : extensao.getExtnValue().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Obter o dados desta requisição de forma codificada conforme descrito na RFC 3161.
     * @return dados desta requisição de forma codificada conforme descrito na RFC 3161
     */
    public byte[] getRequisicao() {

        byte[] dados;

        try {
            // An encoding failure yields an empty array instead of an exception.
            dados = this.getTimeStampRequest().getEncoded();
        } catch (final IOException e) {
            dados = new byte[0];
        }

        return dados;

    }

    /**
     * Adiciona uma extensão à esta requisição.
     * @param oid OID da extensão.
     * @param valor Dados da extensão.
     *
     */
    public void addExtensao(final String oid, final byte[] valor) {
        // A null or empty OID or a null value is ignored without error. A repeated OID replaces
        // the earlier value.
        if (oid != null && !oid.isEmpty() && valor != null) {
            this.extensoes.put(oid, valor);
        }
    }

    /**
     * Obter uma instancia de TimeStampRequest correspondente à esta requisição.
     * @return TimeStampRequest correspondente à esta requisição.
     *
     */
    public TimeStampRequest getTimeStampRequest() {
        try {
            // A parsed request is returned unchanged. Otherwise a new request is generated on
            // every call and is not stored.
            if (this.timeStampRequest != null) {
                return this.timeStampRequest;
            }
            final TimeStampRequestGenerator geradorRequisicao = new TimeStampRequestGenerator();
            geradorRequisicao.setCertReq(this.certReq.isTrue());

            if (this.reqPolicy != null) {
                geradorRequisicao.setReqPolicy(this.reqPolicy);
            }

            // These three OIDs are copied first, in the order certificate, signature, detached,
            // and all as non-critical. Any other key added through addExtensao follows, also
            // non-critical.
            if (this.extensoes.containsKey(OID_EXTENSAO_CERTIFICADO.getOID())) {
                geradorRequisicao.addExtension(new ASN1ObjectIdentifier(OID_EXTENSAO_CERTIFICADO.getOID()), false,
                        this.extensoes.get(OID_EXTENSAO_CERTIFICADO.getOID()));
            }

            if (this.extensoes.containsKey(OID_EXTENSAO_ASSINATURA.getOID())) {
                geradorRequisicao.addExtension(new ASN1ObjectIdentifier(OID_EXTENSAO_ASSINATURA.getOID()), false,
                        this.extensoes.get(OID_EXTENSAO_ASSINATURA.getOID()));
            }

            if (this.extensoes.containsKey(OID_EXTENSAO_DETACHED.getOID())) {
                geradorRequisicao.addExtension(new ASN1ObjectIdentifier(OID_EXTENSAO_DETACHED.getOID()), false,
                        this.extensoes.get(OID_EXTENSAO_DETACHED.getOID()));
            }

            for (final Map.Entry<String, byte[]> extensao : this.extensoes.entrySet()) {
                if (!OID_EXTENSAO_CERTIFICADO.getOID().equals(extensao.getKey())
                        && !OID_EXTENSAO_ASSINATURA.getOID().equals(extensao.getKey())
                        && !OID_EXTENSAO_DETACHED.getOID().equals(extensao.getKey())) {
                    geradorRequisicao.addExtension(new ASN1ObjectIdentifier(extensao.getKey()), false, extensao.getValue());
                }
            }

            // A null nonce is passed through unchanged.
            return geradorRequisicao.generate(this.algoritmoHash.getOid(), this.hashMensagem, this.nonce);
        } catch (final Exception e) {
            // Any failure, such as a null hash, is returned as null. getRequisicao then
            // dereferences that null.
            return null;
        }
    }

    /**
     * Obter versão utilizada.
     * @return Versão utilizada.
     *
     */
    public DERInteger getVersao() {
        return this.versao;
    }

    /**
     * Seta o algoritmo de hash para requisição
     * @param algoritmoHash Algoritmo da requisição.
     *
     */
    public void setAlgoritmoHash(final AlgoritmoHash algoritmoHash) {
        this.algoritmoHash = algoritmoHash;
    }

    /**
     * Define se o certificado do servidor de tempo deve ser incluído na resposta.
     * @param certificado true para solicitar o certificado, false para não solicitar o certificado.
     *
     */
    public void setCertReq(final boolean certificado) {
        this.certReq = new DERBoolean(certificado);
    }

    /**
     * Define o hash da requisição.
     * @param hash Hash da requisição.
     *
     */
    public void setHash(final byte[] hash) {
        this.hashMensagem = hash;
        this.hashHexadecimal = hash == null ? null : new String(Hex.encode(hash)).toUpperCase();
    }

    /**
     * Define a politica de uso para o carimbo a ser gerado.
     * @param politica Politica de uso para o carimbo.
     *
     */
    public void setReqPolicy(final String politica) {
        this.reqPolicy = politica;
    }

    /**
     * Função para adicionar a extensão do certificado à requisição.
     * @param certificado Certificado para ser adicionado ao carimbo.
     *
     */
    public void adicionaExtensaoDoCertificado(final byte[] certificado) {
        // The certificate's raw bytes are not stored. The value is the bytes of its uppercase hex
        // text, so {0x0A, 0xFF} becomes the 4 characters "0AFF".
        this.extensoes.put(OID_EXTENSAO_CERTIFICADO.getOID(), new String(Hex.encode(certificado)).toUpperCase().getBytes());
    }

    /**
     * Obtém os dados utilizados para gerar a extensão de assinatura.
     * @return Dados autenticados.
     *
     */
    public byte[] getDadosAutenticados() {
        // The result is a concatenation of version, hash hex, policy OID body hex, nonce in
        // decimal and a literal 1, uppercased. Hash, policy and nonce must all be non-null.
        // Example: version 1, hash {0xAB, 0x01}, policy "1.2.3", nonce 5 gives "1AB012A0351".
        final StringBuilder builder = new StringBuilder();
        builder.append(this.versao.getValue().intValue());
        builder.append(new String(Hex.encode(this.hashMensagem)));
        final byte[] oid;
        try {
            oid = new DERObjectIdentifier(this.reqPolicy).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // This drops the first 4 hex digits, which are the DER tag and a one-byte length. For
        // "1.2.3", "06022a03" becomes "2a03". The result is only the OID body while that body is
        // shorter than 128 bytes.
        builder.append(new String(Hex.encode(oid)).substring(4));
        builder.append(this.nonce.toString());
        builder.append(1);
        return builder.toString().toUpperCase().getBytes();
    }

    /**
     * Adiciona a extensão da assinatura para a requisicao.
     * @param assinatura Assinatura para ser adicionada à requisicao.
     *
     */
    public void adicionaExtensaoDaAssinatura(final byte[] assinatura) {
        this.extensoes.put(OID_EXTENSAO_ASSINATURA.getOID(), assinatura);
    }

    /**
     * Utilizado para adicionar a extensão para requisicoes com pacote PKCS#7 detached.
     * @param detached Assinatura PKCS#7 no modo detached.
     *
     */
    public void adicionaExtensaoDetached(final byte[] detached) {
        this.extensoes.put(OID_EXTENSAO_DETACHED.getOID(), detached);
    }

    /**
     * Define o número único para a requisição.
     * @param nonce Número usado uma vez.
     *
     */
    public void setNonce(final BigInteger nonce) {
        this.nonce = nonce;
    }

    @Override
    public int hashCode() {
        // Identity rests on the message hash alone, matching equals. Changing the hash while the
        // object sits in a hash-based collection breaks lookup.
        final int hash = 51;
        return hash + Arrays.hashCode(this.getHash());
    }

    @Override
    public boolean equals(final Object obj) {
        boolean retorno = false;
        if (obj != null && obj instanceof Requisicao) {
            final Requisicao objetoComparacao = (Requisicao) obj;
            // Nonce, policy and extensions are ignored. Two requests with a null hash compare
            // equal.
            retorno = Arrays.equals(this.getHash(), objetoComparacao.getHash());
        }
        return retorno;
    }

    /**
     * Obtém os dados da requisição carregada, codificados com ASN.1.
     * @return Dados codificados da requisição, ou null caso nenhuma requisição tenha sido carregada.
     */
    public byte[] getEncoded() {
        // Unlike getRequisicao, this never generates a request. Without a parsed one it returns
        // null.
        byte[] retorno = null;

        if (this.timeStampRequest != null) {
            try {
                retorno = this.timeStampRequest.getEncoded();
            } catch (final IOException e) {
                retorno = new byte[0];
            }
        }

        return retorno;
    }

}

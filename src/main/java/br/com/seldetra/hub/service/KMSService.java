package br.com.seldetra.hub.service;

import br.com.seldetra.hub.exception.ClienteKMSException;
import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.exception.KMSAssinaturaException;
import br.com.seldetra.hub.exception.KMSCompartimentoException;
import br.com.seldetra.hub.model.ChaveUsuario;
import br.com.seldetra.hub.model.LoteRequisicaoKMS;
import br.com.seldetra.hub.model.LoteRetornoKMS;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Utilitário para chamadas ao kms
 */
@Service
public class KMSService {

    private static Logger LOGGER = LoggerFactory.getLogger(KMSService.class);

    /**
     * Fragment placed before the KMS base URL in log messages.
     */
    private static String URL = ", URL= ";
    @Value("${kms.url}")
    private String kmsUrl;

    @Value("${kms.compartimentos.vinculados}")
    private boolean compartimentosVinculados;

    /**
     * Requisição de buscar chave pública do usuário no kms
     *
     * @param cpf neossário
     * @param uuid opcional
     * @return chave pública do usuário
     */

    public ChaveUsuario obterChavePublicaPorCpf(String cpf, String authToken, String uuid) {

        LOGGER.info("Obtendo chave pública [cpf=" + cpf + URL + kmsUrl + "]");
        RestTemplate restTemplate = new RestTemplate();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("auth_token", authToken);
        HttpEntity<String> header = new HttpEntity<>("header", headers);

        ResponseEntity<List<ChaveUsuario>> response = null;

        // Without a cpf, the query keeps only the vinculados filter, so the KMS is queried with no
        // cpf filter.
        String includeCPF = "";
        if (cpf != null) {
            includeCPF = "&cpf=" + cpf;
        }
        try {
            response = restTemplate.exchange(kmsUrl + "/chaves/?vinculados=" + compartimentosVinculados + includeCPF, HttpMethod.GET, header,
                    new ParameterizedTypeReference<List<ChaveUsuario>>() {
                    });
        } catch (HttpClientErrorException e) {
            // Only 4xx responses land here. The status picks the i18n key through getChave, and
            // the raw body is kept in the exception. Other RestTemplate errors propagate
            // unchanged.
            throw new ClienteKMSException(e.getRawStatusCode(), e.getResponseBodyAsString(),
                    getChave(e.getRawStatusCode()));
        }

        return selecionarCertificado(response, cpf, uuid);

    }

    /**
     * Retorna o fluxo de assinaturas em formato PKCS#1
     *
     * @param kmsCredencial o parâmetro correspondente a credencial de autorização do
     *                      kms
     * @param tokenCloud    o token de autenticação enviado no cabeçalho auth_token
     * @param uuidChave     o uuid do compartimento/certificado
     * @return o objeto do lote retornado contendo a lista com a HashList das
     * assinaturas
     */
    public LoteRetornoKMS gerarPKCS1(String kmsCredencial, String kmsCredencialTipo, String tokenCloud, String uuidChave, LoteRequisicaoKMS loteRequisicao) {

        LOGGER.info("Gerando PKCS1 [uuid=" + uuidChave + ",loteDescricao=" + loteRequisicao.getDescricao()
                + ",kmsCredencialTipo=" + kmsCredencialTipo + "]");

        RestTemplate restTemplate = new RestTemplate();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("auth_token", tokenCloud);
        headers.set("kms_credencial", kmsCredencial);
        headers.set("kms_credencial_tipo", kmsCredencialTipo);
        // The lote is sent as the JSON body. The cloud token and both KMS credential headers go on
        // every call.
        HttpEntity<LoteRequisicaoKMS> requestEntity = new HttpEntity<>(loteRequisicao, headers);

        LoteRetornoKMS lote = null;

        try {
            lote = restTemplate.postForObject(kmsUrl + "/chaves/" + uuidChave + "/assinaturas",
                    requestEntity, LoteRetornoKMS.class);

        } catch (HttpClientErrorException e) {
            // Caso o status code seja 401 (Unauthorized) significa
            // que a credencial do kms fornecida está incorreta e será retornada uma
            // exceção
            if (e.getRawStatusCode() == 401) {
                // A rejected KMS credential reaches the caller as 400, not 401.
                throw new HubException("excecao.hub.kms.credencial.invalida", HttpStatus.BAD_REQUEST);
            } else {
                // Demais status codes de erro são tratados como falha na cifragem
                throw new KMSAssinaturaException("excecao.hub.kms.cifragem", e);
            }
        }

        LOGGER.debug("PKCS1 gerado com sucesso [uuid=" + uuidChave + "loteDescricao=" + loteRequisicao.getDescricao() + "]");

        // May be null when the KMS answers without a body.
        return lote;
    }

    /**
     * Seleciona o certificado do usuário
     *
     * @param response retorno das chaves
     * @param cpf      cpf do usuario
     * @param uuid     identificador do certificado/compartimento
     */
    private ChaveUsuario selecionarCertificado(ResponseEntity<List<ChaveUsuario>> response, String cpf, String uuid) {

        Stream<ChaveUsuario> stream = response.getBody().stream();

        // Without a uuid, the key whose certificate expires last wins. Keys without a certificate
        // rank at -1, so they are returned only when no key has one. An empty list raises
        // cpf.invalido.
        if (uuid == null) {
            Optional<ChaveUsuario> maxLifetimeCert = stream.max(Comparator.comparing(chaveUsuario -> {
                if (chaveUsuario.getCertificado() != null) {
                    return chaveUsuario.getCertificado().getNaoDepois().getTime();
                }
                return -1L;
            }));

            return maxLifetimeCert
                    .orElseThrow(() -> new KMSCompartimentoException("excecao.hub.kms.cpf.invalido", cpf));
        } else {
            // With a uuid, the first exact match is returned, and no match raises uuid.invalido.
            return stream.filter(certificado -> uuid.equals(certificado.getUuid())).findFirst().orElseThrow(
                    () -> new KMSCompartimentoException("excecao.hub.kms.uuid.invalido", uuid));
        }
    }

    /**
     * Método de obtenção de uma chave i18n de acordo com o status code
     *
     * @param rawStatusCode o status code que determinará a chave i18n
     * @return a chave i18n para contornar a exceção
     */
    private String getChave(int rawStatusCode) {
        // 400 maps to invalid data, 401 to invalid token and 404 to KMS unavailable. Any other
        // status is reported as an internal error.
        switch (rawStatusCode) {
            case 400:
                return "excecao.hub.kms.dados.invalidos";
            case 401:
                return "excecao.hub.kms.auth.token.invalido";
            case 404:
                return "excecao.hub.kms.indisponivel";
            default:
                return "excecao.hub.kms.erro.interno";
        }
    }
}

package br.com.seldetra.signer.xml.verificacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.xml.AmbienteXmlTeste;
import br.com.seldetra.signer.xml.assinatura.Assinador;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;
import br.com.seldetra.signer.xml.util.XMLUtil;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Verificação de assinaturas XML anexadas e destacadas (job 5 da issue 6). */
public class VerificadorTest {

	private static final byte[] DOCUMENTO = AmbienteXmlTeste.DOCUMENTO.getBytes(StandardCharsets.UTF_8);
	private static AmbienteXmlTeste ambiente;
	private static byte[] envelopada;
	private static byte[] destacada;

	@BeforeClass
	public static void preparar() throws Exception {
		ambiente = new AmbienteXmlTeste();
		// a LPA XAdES (URL fixa no código) chega ao servidor do ambiente pelo proxy HTTP da JVM
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(ambiente.getPortaHttp()));
		Assinador assinador = new Assinador(ambiente.novoContextoAssinador());
		envelopada = assinar(assinador, Perfil.ETSI_T, FormatoAssinatura.ENVELOPED);
		destacada = assinar(assinador, Perfil.BASICA, FormatoAssinatura.DETACHED);
	}

	private static byte[] assinar(Assinador assinador, Perfil perfil, FormatoAssinatura formato) throws Exception {
		ContextoAssinaturaXML contexto = new ContextoAssinaturaXML(ambiente.certificado, perfil);
		contexto.setFormatoAssinatura(formato);
		contexto.setCanonicalizador(TipoCanonicalizador.INCLUSIVO_COMENTARIOS);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		contexto.addConteudo(new ByteArrayInputStream(DOCUMENTO));
		if (formato == FormatoAssinatura.DETACHED) {
			contexto.addURL(new URL(ambiente.getUrl("/nota.xml")));
		}
		return assinador.assinar(contexto).get(0).readAllBytes();
	}

	@AfterClass
	public static void encerrar() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		ambiente.close();
	}

	private static FileHandlerOutputStream arquivo(byte[] conteudo) throws Exception {
		return new XMLUtil().getFileHandler(new ByteArrayInputStream(conteudo));
	}

	private static Verificador verificador() {
		Verificador verificador = new Verificador();
		verificador.setVerificarCadeia(false);
		verificador.setVerificarRevogacao(false);
		return verificador;
	}

	private static StatusAssinaturaAbstract unica(StatusVerificacao status) {
		assertEquals(1, status.getStatusAssinaturas().size());
		return status.getStatusAssinaturas().get(0);
	}

	@Test
	public void assinaturaAnexadaIntegraEElementoAlterado() throws Exception {
		StatusAssinaturaAbstract integra = unica(verificador().verificarAssinatura(arquivo(envelopada)));
		assertTrue(integra.getListaErros().toString(), integra.getListaErros().isEmpty());
		assertTrue(integra.getStatusVerificacao().toString(), integra.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO
				|| integra.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA);

		byte[] alterada = new String(envelopada, StandardCharsets.UTF_8).replace(">dois<", ">DOIS<").getBytes(StandardCharsets.UTF_8);
		StatusAssinaturaAbstract status = unica(verificador().verificarAssinatura(arquivo(alterada)));
		assertEquals(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO, status.getStatusVerificacao());
		assertEquals("erro.assinatura.invalida.nao.integra.conteudo.alterado", status.getListaErros().get(0).getChave());
	}

	@Test
	public void assinaturaDestacadaComODocumentoCertoEAlterado() throws Exception {
		StatusAssinaturaAbstract integra = unica(verificador().verificarAssinaturaDetached(arquivo(DOCUMENTO), arquivo(destacada)));
		assertEquals(integra.getListaErros().toString(), StatusVerificacaoEnum.VALIDO, integra.getStatusVerificacao());

		byte[] alterado = AmbienteXmlTeste.DOCUMENTO.replace("dois", "DOIS").getBytes(StandardCharsets.UTF_8);
		StatusAssinaturaAbstract status = unica(verificador().verificarAssinaturaDetached(arquivo(alterado), arquivo(destacada)));
		assertEquals(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO, status.getStatusVerificacao());
	}

	@Test
	public void documentoSemAssinaturaEValorDeAssinaturaAlterado() throws Exception {
		StatusVerificacao semAssinatura = verificador().verificarAssinatura(arquivo(DOCUMENTO));
		assertEquals(StatusVerificacaoEnum.INVALIDO, semAssinatura.getStatusGeral());

		String texto = new String(envelopada, StandardCharsets.UTF_8);
		int inicio = texto.indexOf("SignatureValue Id=");
		inicio = texto.indexOf('>', inicio) + 1;
		char trocado = texto.charAt(inicio + 5) == 'A' ? 'B' : 'A';
		byte[] valorAlterado = (texto.substring(0, inicio + 5) + trocado + texto.substring(inicio + 6)).getBytes(StandardCharsets.UTF_8);
		StatusAssinaturaAbstract status = unica(verificador().verificarAssinatura(arquivo(valorAlterado)));
		assertEquals(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO, status.getStatusVerificacao());
	}
}

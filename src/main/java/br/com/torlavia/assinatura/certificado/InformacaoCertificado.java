package br.com.torlavia.assinatura.certificado;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509CertificadoICPBrasil;
import br.com.torlavia.assinatura.enums.IPMRepositorioEnum;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dados de um certificado X.509 e do repositório de onde ele veio, no formato enviado ao
 * javascript.
 */
public class InformacaoCertificado {

	private static final long MILISSEGUNDOS_DIA = 24L * 60 * 60 * 1000;

	private final X509Certificado certificado;
	private final IPMRepositorioEnum repositorioEnum;
	private X509CertificadoICPBrasil certificadoICPBrasil;

	private boolean assinaturaEletronica = false;
	private Boolean cadeiaValida;
	private List<String> alertasErrosCadeia = new ArrayList<String>();

	public InformacaoCertificado(X509Certificado certificado) {
		this(certificado, null);
	}

	public InformacaoCertificado(X509Certificado certificado, IPMRepositorioEnum repositorioEnum) {
		this.certificado = certificado;
		this.repositorioEnum = repositorioEnum;
	}

	public X509Certificado getCertificado() {
		return certificado;
	}

	public IPMRepositorioEnum getRepositorioEnum() {
		return repositorioEnum;
	}

	private X509CertificadoICPBrasil getCertificadoICPBrasil() {
		if (certificadoICPBrasil == null && certificado != null) {
			try {
				certificadoICPBrasil = new X509CertificadoICPBrasil(certificado);
			} catch (Exception e) {
				return null;
			}
		}
		return certificadoICPBrasil;
	}

	public String getCPF() {
		X509CertificadoICPBrasil icp = getCertificadoICPBrasil();
		return (icp == null ? null : icp.getCPF());
	}

	public String getCNPJ() {
		X509CertificadoICPBrasil icp = getCertificadoICPBrasil();
		return (icp == null ? null : icp.getCNPJ());
	}

	public boolean isPessoaFisica() {
		X509CertificadoICPBrasil icp = getCertificadoICPBrasil();
		return (icp != null && icp.isPessoaFisica());
	}

	public boolean isPessoaJuridica() {
		X509CertificadoICPBrasil icp = getCertificadoICPBrasil();
		return (icp != null && icp.isPessoaJuridica());
	}

	/**
	 * Informa se o certificado está dentro do período de validade.
	 */
	public boolean isValido() {
		if (certificado == null) {
			return false;
		}
		try {
			certificado.isValido();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Dias inteiros que faltam até o fim da validade (negativo se já expirou).
	 */
	public long getQuantidadeDiasExpirar() {
		return Math.floorDiv(certificado.getDataTermino().getTime() - System.currentTimeMillis(), MILISSEGUNDOS_DIA);
	}

	/**
	 * Hash SHA-1 do certificado em hexadecimal maiúsculo.
	 */
	public String getHash() {
		return (certificado == null ? "" : certificado.getHashCertificadoString());
	}

	public String getAssunto() {
		return (certificado == null ? "" : certificado.getAssunto());
	}

	/**
	 * Chaves do certificado: a chave pública (Base64 do SubjectPublicKeyInfo) e os identificadores
	 * da chave do titular e da autoridade.
	 */
	public JSONObject getChaves() {
		JSONObject chaves = new JSONObject();
		chaves.put("chavePublica", Base64.getEncoder().encodeToString(certificado.getX509Certificate().getPublicKey().getEncoded()));
		chaves.put("algoritmo", certificado.getX509Certificate().getPublicKey().getAlgorithm());
		chaves.put("chaveEntidade", texto(certificado.getChaveDeEntidade()));
		chaves.put("chaveAutoridade", texto(certificado.getChaveDaAutoridade()));
		return chaves;
	}

	public void setAssinaturaEletronica(boolean assinaturaEletronica) {
		this.assinaturaEletronica = assinaturaEletronica;
	}

	public void setCadeiaValida(boolean cadeiaValida) {
		this.cadeiaValida = cadeiaValida;
	}

	public void setAlertasErrosCadeia(List<String> alertasErrosCadeia) {
		this.alertasErrosCadeia = alertasErrosCadeia;
	}

	private static String texto(String valor) {
		return (valor == null ? "" : valor);
	}

	private static String formata(Date data) {
		return (data == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(data));
	}

	/**
	 * Dados do certificado como texto: alias, nome, assunto, emissor, cpf, cnpj, validade, hash,
	 * número de série e repositório.
	 */
	public HashMap<String, String> toHashMap() {
		HashMap<String, String> dados = new HashMap<String, String>();
		if (certificado != null) {
			dados.put("alias", texto(certificado.getAlias()));
			dados.put("nome", texto(certificado.getAssuntoCNFormatado()));
			dados.put("assunto", texto(certificado.getAssunto()));
			dados.put("emissor", texto(certificado.getEmissorCN()));
			dados.put("cpf", texto(getCPF()));
			dados.put("cnpj", texto(getCNPJ()));
			dados.put("dataInicio", formata(certificado.getDataInicio()));
			dados.put("dataFim", formata(certificado.getDataTermino()));
			dados.put("hash", getHash());
			dados.put("numeroSerie", texto(certificado.getNumeroSerialHexa()));
			dados.put("repositorio", (repositorioEnum == null ? "" : repositorioEnum.name()));
		}
		return dados;
	}

	/**
	 * Os dados de toHashMap com o tipo de assinatura e o resultado da validação da cadeia, quando
	 * feita.
	 */
	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject(toHashMap());
		json.put("assinaturaEletronica", assinaturaEletronica);
		if (cadeiaValida != null) {
			json.put("cadeiaValida", cadeiaValida.booleanValue());
			json.put("alertasErrosCadeia", new JSONArray(alertasErrosCadeia));
		}
		return json;
	}

	/**
	 * Dois registros são iguais quando o certificado é o mesmo (mesmo hash).
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof InformacaoCertificado)) {
			return false;
		}
		return getHash().equals(((InformacaoCertificado) obj).getHash());
	}

	@Override
	public int hashCode() {
		return getHash().hashCode();
	}
}

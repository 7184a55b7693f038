package br.com.seldetra.signer.cms.util;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignerInfo;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.SignaturePolicyInfo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSSignedDataParser;

/**
 * Classe com métodos utilitários para assinaturas CMS.
 *
 */
public class CMSUtil {

	/**
	 * Obtém um fileHandler.
	 * 
	 * @throws ExcecaoCMS
	 */
	public FileHandlerOutputStream getFileHandler(InputStream entrada) throws ExcecaoCMS {
		try {
			return UteisIO.getFileHandlerOutputStream("bry-cms-", entrada);
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.criacao.fileHandler", e);
		}
	}

	/**
	 * Separa as assinaturas contidas em um arquivo CMS em assinaturas separadas.
	 * 
	 * Para cada assinatura do arquivo é gerada uma assinatura CMS contendo-a junto
	 * com suas contrassinaturas. Nas assinaturas geradas são inseridas também
	 * todas as CRL e certificados presentes na assinatura original.
	 * 
	 * @param entrada
	 *            arquivo
	 * @return lista de assinaturas CMS
	 * @throws ExcecaoCMS
	 */
	public List<InputStream> separarAssinaturas(InputStream entrada) throws ExcecaoCMS {
		final List<InputStream> assinaturas = new ArrayList<InputStream>();
		final CmsSignatureBuilder original = new CmsSignatureBuilder(entrada, true);
		for (final CmsSignerInfo info : original.signerInfos) {
			final CmsSignatureBuilder nova = new CmsSignatureBuilder();
			nova.addDigestAlgorithm(info.getHashAlgorithm());
			for (final CmsSignerInfo contrassinatura : info.counterSigners) {
				nova.addDigestAlgorithm(contrassinatura.getHashAlgorithm());
			}
			nova.addCertificates(original.getCertificates());
			nova.addCrls(original.getCrls());
			nova.signedContent = original.signedContent;
			nova.addSignerInfo(info);
			if (nova.signedContent != null) {
				assinaturas.add(nova.generateAttachedSignature(false));
			} else {
				assinaturas.add(nova.generateDetachedSignature());
			}
		}
		original.clear();
		return assinaturas;
	}

	/**
	 * Junta várias assinaturas CMS em uma assinatura apenas.
	 * 
	 * Caso uma das assinaturas contenha o arquivo, ele será usado como assinatura
	 * {@code attached} em todas as outras.<br>
	 * As CRL e certificados de todas as assinaturas são inseridos no arquivo
	 * resultante.
	 * 
	 * @param assinaturas
	 *            a ser adicionada
	 * @return CMS com todas as assinaturas presentes
	 * @throws ExcecaoCMS
	 */
	public InputStream juntarAssinaturas(List<InputStream> assinaturas) throws ExcecaoCMS {
		final CmsSignatureBuilder resultado = new CmsSignatureBuilder();
		for (final InputStream assinatura : assinaturas) {
			final CmsSignatureBuilder atual = new CmsSignatureBuilder(assinatura, true);
			resultado.addCertificates(atual.getCertificates());
			resultado.addCrls(atual.getCrls());
			for (final AlgoritmoHash algoritmo : new ArrayList<AlgoritmoHash>(atual.digestAlgorithms)) {
				resultado.addDigestAlgorithm(algoritmo);
			}
			if (resultado.signedContent == null && atual.signedContent != null) {
				final InputStream inputStream = atual.signedContent.getInputStream();
				try {
					resultado.signedContent = new FileHandlerOutputStream("bry-cms-");
					IOUtils.copyLarge(inputStream, resultado.signedContent);
				} catch (Exception e) {
					throw new ExcecaoCMS("excecao.signer.cms.estrutura.documento", e);
				}
				IOUtils.closeQuietly(inputStream);
			}
			for (final CmsSignerInfo info : atual.signerInfos) {
				resultado.addSignerInfo(info);
			}
			atual.clear();
		}
		if (resultado.signedContent != null) {
			return resultado.generateAttachedSignature(true);
		} else {
			return resultado.generateDetachedSignature();
		}
	}

	/**
	 * Extrai o arquivo de uma assinatura CMS.
	 * 
	 * @param entrada
	 *            assinatura
	 * @return arquivo extraído, ou {@code null} se a assinatura for separada
	 *         ({@code detached})
	 * @throws ExcecaoCMS
	 */
	public InputStream extrairDocumento(InputStream entrada) throws ExcecaoCMS {
		final CmsSignatureBuilder assinatura = new CmsSignatureBuilder(entrada, false);
		if (assinatura.attached) {
			final InputStream inputStream = assinatura.signedContent.getInputStream();
			assinatura.clear();
			return inputStream;
		} else {
			return null;
		}
	}

	/**
	 * Extrai a assinatura CMS de uma assinatura CMS {@code attached}.
	 * 
	 * @param entrada
	 *            assinatura CMS
	 * @return assinatura CMS {@code detached}
	 */
	public InputStream extrairAssinaturaDetached(InputStream entrada) throws ExcecaoCMS {
		final CmsSignatureBuilder assinatura = new CmsSignatureBuilder(entrada, true);
		if (assinatura.signedContent != null) {
			assinatura.signedContent.closeQuietly();
		}
		return assinatura.generateDetachedSignature();
	}

	/**
	 * Anexa um arquivo à assinatura CMS.
	 * 
	 * @param entrada
	 *            assinatura CMS
	 * @param documento
	 *            arquivo a anexar
	 * @return assinatura CMS com o arquivo contido
	 * @throws ExcecaoCMS
	 */
	public InputStream anexarDocumento(InputStream entrada, InputStream documento) throws ExcecaoCMS {
		final CmsSignatureBuilder assinatura = new CmsSignatureBuilder(entrada, true);
		assinatura.signedContent = getFileHandler(documento);
		return assinatura.generateAttachedSignature(true);
	}

	/**
	 * Informa se uma assinatura possui uma assinatura com uma determinada política
	 * de assinatura.
	 * 
	 * @param entrada
	 *            assinatura CMS
	 * @param perfil
	 *            a ser procurado
	 * @param recursivo
	 *            se as contrassinaturas devem ser consideradas
	 * @return se foi encontrada uma assinatura com a política
	 * @throws ExcecaoCMS
	 */
	public boolean hasPolitica(InputStream entrada, Perfil perfil, boolean recursivo) throws ExcecaoCMS {
		boolean encontrado = false;
		final CmsSignatureBuilder assinatura = new CmsSignatureBuilder(entrada, false);
		for (final CmsSignerInfo info : assinatura.signerInfos) {
			final CmsSignerInfo atual = info;
			encontrado = encontrado || hasPerfil(atual, perfil);
			if (!encontrado && recursivo) {
				for (final CmsSignerInfo contrassinatura : atual.counterSigners) {
					encontrado = encontrado || hasPerfil(contrassinatura, perfil);
				}
			}
		}
		return encontrado;
	}

	private static boolean hasPerfil(CmsSignerInfo info, Perfil perfil) {
		final SignaturePolicyInfo politica = info.getSignaturePolicy();
		if (politica != null && IdentificadorPolitica.getIdentificador(politica.policyId).getPerfil() == perfil) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAttached(InputStream entrada) throws ExcecaoCMS {
		return new CmsSignatureBuilder(entrada, false).attached;
	}

	/**
	 * Obtém a quantidade de assinaturas de uma assinatura CMS e suas contra
	 * assinaturas.
	 * 
	 * @param entrada
	 *            assinatura a ser verificada
	 * @return vetor com dois elementos: o primeiro é a quantidade de assinaturas, o
	 *         segundo é a quantidade de contrassinaturas
	 * @throws ExcecaoCMS
	 *             caso ocorra um erro na leitura da assinatura
	 */
	public int[] obterQuantidadeAssinaturas(InputStream entrada) throws ExcecaoCMS {
		final int ts[] = new int[2];
		final CmsSignatureBuilder assinatura = new CmsSignatureBuilder(entrada, false);
		final List<CmsSignerInfo> signerInfos = assinatura.signerInfos;
		ts[0] = signerInfos.size();
		int contrassinaturas = 0;
		for (final CmsSignerInfo info : signerInfos) {
			contrassinaturas += info.counterSigners.size();
		}
		ts[1] = contrassinaturas;
		assinatura.clear();
		return ts;
	}

	public boolean isAssinado(InputStream entrada) {
		try {
			new CMSSignedDataParser(entrada);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}

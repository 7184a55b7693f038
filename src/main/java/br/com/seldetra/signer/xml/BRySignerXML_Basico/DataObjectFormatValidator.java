package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.xml.schema.DataObjectFormatType;

/**
 * Validador específico para o elemento DataObjectFormat, filho do elemento
 * SignedDataObjectProperties<br/>
 */
public final class DataObjectFormatValidator extends BaseVerifier {

	/**
	 * Construtor padrão do verificador
	 * 
	 * @param status
	 *            Status da assinatura
	 * @param documento
	 *            Documento assinado
	 * @param assinatura
	 *            Dados da assinatura
	 * @param politica
	 *            Política de assinatura
	 */
	public DataObjectFormatValidator(StatusAssinaturaAbstract status, SignatureDocument documento,
			XAdESSignature assinatura, PoliticaAssinatura politica) {
		super(status, documento, assinatura, politica);
	}

	/**
	 * Define o nome do arquivo a partir da descrição do atributo DataObjectFormat
	 */
	@Override
	public final void executarVerificacao() {
		DataObjectFormatType dataObjectFormat;

		// The file name is set only when DataObjectFormat exists. Otherwise the status keeps its
		// current file name.
		if ((dataObjectFormat = dados.getDataObjectFormat()) != null) {
			statusAssinatura.setNomeArquivo(dataObjectFormat.getDescription());
		}
	}
}

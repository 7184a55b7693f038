package br.com.seldetra.hub.service;

import br.com.seldetra.hub.exception.DocumentoNaoEncontradoException;
import br.com.seldetra.hub.model.DocumentoPdfAssinado;
import br.com.seldetra.hub.model.ResultadoOperacaoAssinaturaDTO;

import org.springframework.stereotype.Service;

/**
 * Implementação de interface de download de arquivos.
 */
@Service
public class DownloadService {

	/**
	 * Obtem documentos para download a partir de um hash (identificador)
	 *
	 * @param resultado
	 * @param hash
	 * @return array de bytes do arquivo
	 */
	public byte[] getArquivoPdfAssinado(ResultadoOperacaoAssinaturaDTO resultado, String hash) {
		// Returns the content of the first document whose hash equals the identifier. If none
		// matches, DocumentoNaoEncontradoException is raised.
		DocumentoPdfAssinado documentoPdf = resultado.getDocumentos()
				.stream()
				.filter(p -> p.getHash().equals(hash))
				.findFirst()
				.orElseThrow(() -> new DocumentoNaoEncontradoException("excecao.hub.pdf.documento.download"));

		return documentoPdf.getConteudo();
	}
}

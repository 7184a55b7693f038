/*
 * Finds the PKCS#12 certificate entry configured for a signatory and reads the file at that
 * entry's path into a CertificadoPkcs12, with the signatory stored as its CPF.
 */
package br.com.seldetra.hub.service;

import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.model.CertificadoPkcs12;
import br.com.seldetra.hub.properties.GerenciadorDeCertificadosPkcs12Properties;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class GerenciadorDeCertificadosPkcs12Service {
	private final GerenciadorDeCertificadosPkcs12Properties gerenciadorDeCertificadosPkcs12Properties;

	@Autowired
	public GerenciadorDeCertificadosPkcs12Service(final GerenciadorDeCertificadosPkcs12Properties gerenciadorDeCertificadosPkcs12Properties) {
		this.gerenciadorDeCertificadosPkcs12Properties = gerenciadorDeCertificadosPkcs12Properties;
	}

	/**
	 * Uses the first configured entry whose signatory equals the argument; if none matches, it
	 * throws HubException with BAD_REQUEST and the signatory as a message argument.
	 */
	public CertificadoPkcs12 getCertificadoPkcs12(String signatario) throws IOException {
		GerenciadorDeCertificadosPkcs12Properties.CertificadoPkcs12 certificadoPkcs12 = gerenciadorDeCertificadosPkcs12Properties.getCertificados()
				.stream()
				.filter(p -> p.getSignatario().equals(signatario))
				.findFirst()
				.orElseThrow(() -> new HubException("excecao.hub.certificado.pkcs12", HttpStatus.BAD_REQUEST, signatario));
		
		CertificadoPkcs12 certificado = new CertificadoPkcs12();
		certificado.setCpf(signatario);
		// try-with-resources closes the file even if reading fails, and an IOException from
		// opening or reading goes to the caller.
		try (FileInputStream arquivo = new FileInputStream(certificadoPkcs12.getDiretorio())) {
			certificado.setEncoded(IOUtils.toByteArray(arquivo));
		}
		
		return certificado;
	}
}

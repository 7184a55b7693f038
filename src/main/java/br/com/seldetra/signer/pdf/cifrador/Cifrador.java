package br.com.seldetra.signer.pdf.cifrador;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.x509.certificado.KeyUsage;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.IOException;
import java.io.InputStream;
import java.security.Security;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.encryption.PublicKeyProtectionPolicy;
import org.apache.pdfbox.pdmodel.encryption.PublicKeyRecipient;
import org.apache.pdfbox.pdmodel.encryption.PublicKeySecurityHandler;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Objeto responsável pela cifração ou proteção de documentos Pdf.
 * 
 */
public class Cifrador {

	// Flag para definir se a criptografia deve utilizar 128bits
	private boolean use128bits = true;
	
	/*
	 * Adiciona o suporte do {@link BouncyCastleProvider} na inicialização da classe.
	 * 
	 */
	static {
		// The provider is registered once per JVM when the class loads. The check avoids adding a
		// second Bouncy Castle instance when Decifrador or other code has already added one. The
		// public-key path relies on this provider.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Cifra o documento, protegendo o PDF com senhas de proprietário e do usuário. O PDF resultante, caso seja aberto no um leitor de Pdf 
	 * genérico, será protegido pela senha do usuário. Com a senha do proprietário, o usuário mantém as permissões de acesso ao PDF, modificação,
	 * etc.
	 * Para abrir o PDF utilizando a senha do proprietário é necessário remover as senhas definidas através da classe {@link Decifrador}. 
	 * 
	 * @param documentoPDF
	 *            -> Documento PDF a ser cifrado.
	 * @param senhaUsuario
	 *            -> Senha de usuário para proteger o PDF.
	 * @param senhaProprietario
	 *            -> Senha de proprietário para proteger o PDF.
	 * @param permissao
	 *            -> Define qual tipo de permissão/bloqueio terá o PDF cifrado
	 * 
	 * @return InputStream representando os bytes do PDF cifrado.
	 * @throws ExcecaoPDF
	 */
	private InputStream protectWithPassword(final FileHandlerOutputStream documentoPDF, final String senhaUsuario, final String senhaProprietario, final CifradorPermissao permissao) throws ExcecaoPDF {
		// Both protect methods follow the same steps. They load the whole input, apply a policy,
		// save into a new temp stream and return its input stream. An IOException from any step is
		// wrapped in ExcecaoPDF.
		FileHandlerOutputStream temp = null;
		try {
			temp = new FileHandlerOutputStream("bry-pdf-");
			final InputStream documentoStream = documentoPDF.getInputStream();
			final PDDocument document;
			try {
				document = PDDocument.load(documentoStream);
			} finally {
				// load has already read the whole source, so the source stream can be closed before
				// protecting.
				documentoStream.close();
			}

			final AccessPermission ap = new AccessPermission(permissao.getPermissoes());
			StandardProtectionPolicy spp = new StandardProtectionPolicy(senhaProprietario, senhaUsuario, ap);
			// Only 128 and 40 bit keys are offered, chosen through setCifrar128bits; the field
			// default gives 128.
			spp.setEncryptionKeyLength(this.use128bits ? 128 : 40);
			spp.setPermissions(ap);
			// protect only registers the policy. Encryption happens while save writes, so protect
			// must come before save.
			document.protect(spp);
			document.save(temp);
			document.close();
			
		    return temp.getInputStream();
		} catch (final IOException e) {
			throw new ExcecaoPDF(e);
		} finally {
			if (temp != null) {
				IOUtils.closeQuietly(temp.getInputStream());
				IOUtils.closeQuietly(temp);
			}
		}
	}

	/**
	 * Cifra o PDF com base no certificado informado. Todas as permissões de acesso são definidas na propriedade passada.
	 * 
	 * @param documentoPDF
	 *            -> Arquivo PDF
	 * @param certificados
	 *            -> Certificados de cifração
	 * @param permissao
	 *            -> Conjunto de permissões definidas para o PDF proetgido.
	 * 
	 * @return InputStream representando os bytes do PDF cifrado.
	 * @throws ExcecaoPDF
	 */
	private InputStream protectWithCertificates(final FileHandlerOutputStream documentoPDF, final X509Certificado[] certificados, final CifradorPermissao[] permissao) throws  ExcecaoPDF {
		
		FileHandlerOutputStream temp = null;
		try {    
			
			// Every certificate must allow key encipherment. One that does not aborts the whole
			// call before the PDF is read, and this ExcecaoPDF propagates as is rather than
			// wrapped.
			for (X509Certificado x509Certificado : certificados) {
				if(!x509Certificado.existeUsoChave(KeyUsage.KEY_ENCIPHERMENT))
					throw new ExcecaoPDF("excecao.signer.pdf.cifrar.certificado.proposito.invalido");
			}
			
			
			
			// Abre o documento PDF.
			temp = new FileHandlerOutputStream("bry-pdf-");
			final InputStream documentoStream = documentoPDF.getInputStream();
			final PDDocument document;
			try {
				document = PDDocument.load(documentoStream);
			} finally {
				documentoStream.close();
			}
			try {

			final PublicKeyProtectionPolicy policy = new PublicKeyProtectionPolicy();
			// permissao is paired with certificados by index, so it needs at least as many
			// entries. A shorter array ends in ArrayIndexOutOfBoundsException after the document
			// is loaded. Each recipient gets its own permissions.
			for(int i = 0; i < certificados.length; i++) {
				final PublicKeyRecipient recipient = new PublicKeyRecipient();
				recipient.setPermission(new AccessPermission(permissao[i].getPermissoes()));
				recipient.setX509(certificados[i].getX509Certificate());
				policy.addRecipient(recipient);
			}
			// This is the same 128 or 40 bit choice as the password path.
			policy.setEncryptionKeyLength(this.use128bits ? 128 : 40);
			
			final PDEncryption encryptionDictionary = new PDEncryption();
	        encryptionDictionary.setSecurityHandler(new PublicKeySecurityHandler(policy));

	        // The dictionary is set directly instead of calling protect. The handler carries the
	        // policy and encrypts when save writes the document.
	        document.setEncryptionDictionary(encryptionDictionary);
			document.save(temp);
			} finally {
				document.close();
			}
			
		    return temp.getInputStream();
		} catch (final IOException e) {
			throw new ExcecaoPDF(e);
		} finally {
			if (temp != null) {
				IOUtils.closeQuietly(temp.getInputStream());
				IOUtils.closeQuietly(temp);
			}
		}
	}
	
	
	// =========================================================================================================================
	//
	// MÉTODOS PÚBLICOS
	//
	// =========================================================================================================================

	/**
	 * Cifra o documento, protegendo o PDF com senhas de proprietário e do usuário. O PDF resultante, caso seja aberto no um leitor de Pdf 
	 * genérico, será protegido pela senha do usuário. Com a senha do proprietário, o usuário mantêm as permissões de acesso ao PDF, modificação,
	 * etc.
	 * Para abrir o PDF utilizando a senha do proprietário é necessário remover as senhas definidas através da classe {@link Decifrador}. 
	 * 
	 * @param documentoPDF
	 *            -> Documento PDF a ser cifrado.
	 * @param senhaUsuario
	 *            -> Senha de usuário para proteger o PDF.
	 * @param senhaProprietario
	 *            -> Senha de proprietário para proteger o PDF.
	 * @param permissao
	 *            -> Define qual tipo de permissão/bloqueio terá o PDF cifrado
	 * 
	 * @return InputStream representando os bytes do PDF cifrado.
	 * @throws ExcecaoPDF
	 */
	public InputStream cifrarPDF(final FileHandlerOutputStream documentoPDF, final String senhaUsuario, final String senhaProprietario, final CifradorPermissao permissao) throws ExcecaoPDF{
		return protectWithPassword(documentoPDF, senhaUsuario, senhaProprietario, permissao);
	}

	/**
	 * Cifra o PDF com base no certificado informado. Todas as permissões de acesso são definidas na propriedade passada.
	 * 
	 * @param documentoPDF
	 *            -> Arquivo PDF
	 * @param certificados
	 *            -> Certificados de cifração
	 * @param permissao
	 *            -> Conjunto de permissões definidas para o PDF proetgido.
	 * 
	 * @return InputStream representando os bytes do PDF cifrado.
	 * @throws ExcecaoPDF
	 */
	public InputStream cifrarPDF(final FileHandlerOutputStream documentoPDF, final X509Certificado[] certificados, final CifradorPermissao[] permissao) throws ExcecaoPDF{
		return protectWithCertificates(documentoPDF, certificados, permissao);
	}

	
	/**
	 * Define se a cifração será feita com 128bits.
	 * 
	 * @param enabled
	 * 			true para ative a cifração com 128 bits, caso contrário, a cifração será feita com 40bits.
	 * 
	 */
	public void setCifrar128bits(final boolean enabled) {
		// This only affects later calls to either cifrarPDF overload.
		this.use128bits = enabled;
	}
	
}

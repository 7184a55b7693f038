package br.com.seldetra.signer.base.assinatura.atributos.carimbo;

import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

/*
 * Classe que gera o certififcate-refs
 * 
 * O certificate-refs basicamente eh um endereçamento para a cadeia
 * */
public class GeracaoCertificateRefs {

	/*gerenciador da cadeia de certificados e das LCRs*/
	private final GerenciadorDeCadeiaELCR gerenciador;
	
	/*contexto de assinatura*/
	private final ContextoAssinaturaAbstract contexto;
	
	/*cadeia gerada*/
	private List<X509Certificado> cadeia;
	
	/*metodo construtor*/
	public GeracaoCertificateRefs(final GerenciadorDeCadeiaELCR gerenciador, final ContextoAssinaturaAbstract contexto){
		
		this.gerenciador = gerenciador;
		
		this.contexto = contexto;
		
	}
	
	/*retorna a cadeia de certificado*/
	public List<X509Certificado> getCadeia(){ return this.cadeia; }
	
	/*metodo que cria o atributo*/
	public Attribute gerarAtributo() throws ExcecaoSigner{
		
		/*obtem a cadeia de certificados*/
		this.cadeia = this.gerenciador.getCadeia();
		
		// The field is assigned before this check, so getCadeia returns the empty list even after
		// this exception.
		if(this.cadeia.isEmpty()) throw new ExcecaoSigner("excecao.signer.carimbo.cadeia.vazia");
		
		/*obtem o certificado autoassinado | raiz para poder montar a cadeia no endereçamento corretamente*/
		X509Certificado certificadoAnterior = this.contexto.getCertificado();
		
		// This climbs from the signer's certificate. A certificate becomes current when its
		// subject key id equals the current one's authority key id. It is a single pass in list
		// order, so issuers must come after the certificates they issued. For example,
		// [intermediate, root] reaches the root, but [root, intermediate] stops at the
		// intermediate.
		for(int i = 0;i < this.cadeia.size();i++){
			
			/*obtem o certificado desse momento*/
			final X509Certificado certificadoNovo = this.cadeia.get(i);
			
			/*se a chave de entidade do certificado novo não for nula e for igual à chave da autoridade do certificado anterior*/
			if(certificadoNovo.getChaveDeEntidade() != null && certificadoNovo.getChaveDeEntidade().equals(certificadoAnterior.getChaveDaAutoridade())) certificadoAnterior = certificadoNovo;
			
		}
		
		// References are built only when the climb ends on a certificate that passes both
		// self-signed checks. Otherwise the chain is reported as invalid.
		if(certificadoAnterior.isAutoAssinadoSimples() && certificadoAnterior.isAutoAssinado()){
			
			final ASN1EncodableVector v = new ASN1EncodableVector();
			
			/*algoritmo de hash*/
			final AlgoritmoHash algoritmo = this.contexto.getAlgoritmoHash();
			
			/*cria o identificador de algoritmo de acordo co algoritmo de Hash*/
			final AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(algoritmo.getOid());
			
			/*percorre cada certificado da cadeia para gerar o endereçamento*/
			for(int i = 0;i < this.cadeia.size();i++){
				
				/*obtem o certificado*/
				final X509Certificado certificado = this.cadeia.get(i);
				
				// Every certificate in the chain gets a reference, including the end entity if the
				// chain holds it.
				try{

					/*principal do certificado*/
					final X500Principal x500Principal = certificado.getX509Certificate().getIssuerX500Principal();
	
					// The issuer name is parsed again from its DER encoding into the X500Name that
					// IssuerSerial needs.
					final ASN1Object object = ASN1Primitive.fromByteArray(x500Principal.getEncoded());

					final X500Name x500Name = X500Name.getInstance(object);

					/*cria o endereçamento para a entidade*/
					final GeneralName generalName = new GeneralName(x500Name);
	
					/*nome*/
					final GeneralNames names = new GeneralNames(generalName);

					/*cria o issuerSerial*/
					final ASN1Integer number = new ASN1Integer(certificado.getNumeroSerial());
					// The certificate is identified by its issuer's name plus its own serial
					// number, not by its subject.
					final IssuerSerial serial = new IssuerSerial(names, number);
						
					/*obtem o hash do certificado*/
					final byte[] hash = certificado.getHashCertificado(algoritmo);
						
					/*cria o otherCertID*/
					final OtherCertID otherCertId = new OtherCertID(algorithmIdentifier, hash, serial);
					
					/*adiciona o certificate*/
					v.add(otherCertId);
						
				}catch (Exception e) {

					// The cause is not attached, and one failing certificate aborts the whole
					// attribute.
					throw new ExcecaoSigner("excecao.signer.carimbo.certificateRefs");

				}
					
			}
			
			final DERSequence derSequence = new DERSequence(v);
			// As with certificate-values, the SEQUENCE is wrapped in a single-element SET.
			final Attribute attr = new Attribute(PKCSObjectIdentifiers.id_aa_ets_certificateRefs, new DERSet(derSequence));

			return attr;
			
		}else throw new ExcecaoSigner("excecao.signer.carimbo.cadeia.invalida");
		
	}
	
	
}

/*
 * Stand-in for IBM's CMS key database provider (keystore type "CMSKS"), which OpenJDK lacks and no
 * registry serves. It reads the store as PKCS#12 through the JDK's own PKCS12 KeyStore, so a real
 * .kdb file needs IBM's provider. Only what CheckForCerts calls works: load with a password,
 * aliases, isCertificateEntry and getCertificate. It is registered by stubs/cmsks.security alone.
 */
package lorvivex.stubs;

import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class CmsksProvider extends Provider {

    public CmsksProvider() {
        super("CMSKS", "1.0", "Stand-in CMS key database keystore, read as PKCS#12");
        put("KeyStore.CMSKS", CmsksKeyStore.class.getName());
    }

    public static class CmsksKeyStore extends KeyStoreSpi {

        private final KeyStore pkcs12;

        public CmsksKeyStore() throws KeyStoreException {
            pkcs12 = KeyStore.getInstance("PKCS12");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            try {
                pkcs12.load(stream, password);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(pkcs12::aliases);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> pkcs12.isCertificateEntry(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> pkcs12.getCertificate(alias));
        }

        private interface StoreCall<T> {
            T run() throws KeyStoreException;
        }

        /**
         * Store errors come out as IllegalStateException in this stub. A real KeyStoreSpi's
         * methods here declare no checked exceptions, so this is only the stub's wrapping.
         */
        private static <T> T call(StoreCall<T> storeCall) {
            try {
                return storeCall.run();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * In this stub, every method from here down throws UnsupportedOperationException. A full
         * keystore provider returns keys, chains, sizes and lookups, and supports writing the
         * store.
         */
        @Override
        public Key engineGetKey(String alias, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}

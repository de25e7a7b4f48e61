/*
 * Stand-in for VECS (the appliance's certificate store, a host service): a
 * store is the folder of its name under the folder that the system property
 * "vecs.store.dir" names; its CRLs are read from the files there on each
 * look-up. No folder means an empty store.
 */
package com.vmware.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class VecsCertStoreSpi extends CertStoreSpi {

   static final String STORE_DIR_PROPERTY = "vecs.store.dir";

   private final String _storeName;

   public VecsCertStoreSpi(CertStoreParameters params) throws InvalidAlgorithmParameterException {
      super(params);
      if (!(params instanceof VecsCertStoreParameters)) {
         throw new InvalidAlgorithmParameterException("VecsCertStoreParameters expected");
      }
      _storeName = ((VecsCertStoreParameters) params).getStoreName();
   }

   @Override
   public Collection<? extends Certificate> engineGetCertificates(CertSelector selector) {
      return Collections.emptyList();
   }

   @Override
   public Collection<? extends CRL> engineGetCRLs(CRLSelector selector)
         throws CertStoreException {
      String root = System.getProperty(STORE_DIR_PROPERTY);
      File[] files = root == null ? null : new File(root, _storeName).listFiles(File::isFile);
      if (files == null) {
         return Collections.emptyList();
      }
      List<CRL> crls = new ArrayList<>();
      try {
         CertificateFactory factory = CertificateFactory.getInstance("X.509");
         for (File file : files) {
            try (InputStream in = new FileInputStream(file)) {
               for (CRL crl : factory.generateCRLs(in)) {
                  if (selector == null || selector.match(crl)) {
                     crls.add(crl);
                  }
               }
            }
         }
      } catch (CertificateException | CRLException | IOException e) {
         throw new CertStoreException("Failed to read the CRLs of " + _storeName, e);
      }
      return crls;
   }
}

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.i18n.VmsgCatalogManager;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;

import java.io.File;

/**
 * Uses vim-commons as a plug-in does: the host registers its catalog manager
 * (here the stand-in over examples/en.vmsg), the plug-in localizes a message
 * with arguments and checks a privilege.
 */
public class Example {

   public static void main(String[] args) {
      // Registration comes first: with no catalog manager set, a single-key lookup returns the key
      // itself rather than catalog text.
      LocalizationUtil.setCatalogManager(new VmsgCatalogManager(new File("examples")));

      KeyAnyValue[] messageArgs = {
            arg("0", 4096), arg("name", "web-01"), arg("state", "poweredOn") };
      System.out.println(LocalizationUtil.getLocalizedMessage("vm.summary", messageArgs));

      String[] granted = { "System.View", "VirtualMachine.Interact.PowerOn" };
      System.out.println("May power on: " + AuthorizationUtil.isPrivilegeGranted(
            new String[] { "VirtualMachine.Interact.PowerOn" }, granted));
   }

   private static KeyAnyValue arg(String key, Object value) {
      KeyAnyValue arg = new KeyAnyValueImpl();
      arg.setKey(key);
      arg.setValue(value);
      return arg;
   }
}

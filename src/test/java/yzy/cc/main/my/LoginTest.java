package yzy.cc.main.my;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubserver.Host;
import yzy.cc.AppTest;
import yzy.cc.bean.HomeSection;
import yzy.cc.main.MainActivity;
import yzy.cc.main.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

    @Test
    public void newUserSignsInWithSmsCodeAndSeesHome() {
        final Activity login = launchPastSplash();
        assertEquals(LoginActivity.class, login.getClass());
        CheckBox box = login.findViewById(R.id.cb_private_protocol);
        if (!box.isChecked()) click(login, R.id.cb_private_protocol);
        assertTrue(box.isChecked());

        type(login, R.id.et_mobile, "13800001111");
        click(login, R.id.tv_getcode);
        assertTrue(Host.waitFor(() -> server.lastCode("13800001111") != null, 5000));
        assertTrue(((TextView) login.findViewById(R.id.tv_getcode)).getText().toString().startsWith("剩余"));

        type(login, R.id.et_code, server.lastCode("13800001111"));
        click(login, R.id.btn_login);
        assertTrue(Host.waitFor(login::isFinishing, 5000));
        final Activity main = Host.next();
        assertEquals(MainActivity.class, main.getClass());

        final RecyclerView list = main.findViewById(R.id.recyclerView);
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && ((BaseQuickAdapter) list.getAdapter()).getData().size() > 0, 5000));
        List<String> headers = new ArrayList<>();
        for (Object o : ((BaseQuickAdapter) list.getAdapter()).getData()) {
            if (((HomeSection) o).isHeader) headers.add(((HomeSection) o).header);
        }
        assertTrue(headers.toString(), headers.contains("徒步活动") && headers.contains("热门话题"));
        assertTrue(((ViewGroup) main.findViewById(R.id.flexlayout_module)).getChildCount() > 0);
        assertNotNull(((TextView) main.findViewById(R.id.active_name)).getText());
    }
}

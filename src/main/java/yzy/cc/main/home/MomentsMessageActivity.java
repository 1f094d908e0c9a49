/*
 * Shows the list of moment messages. The list adapter is set up against the RecyclerView and built
 * before one request fetches the messages. Each response replaces the adapter's data. There is no
 * refresh or paging here.
 */
package yzy.cc.main.home;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;

import java.util.List;

import yzy.cc.base.HttpRequest;
import yzy.cc.base.SectActivity;
import yzy.cc.bean.MomentsMessage;
import yzy.cc.main.R;
import yzy.cc.main.adapter.MomentsMessageAdapter;

public class MomentsMessageActivity extends SectActivity {
    RecyclerView recyclerView;
    MomentsMessageAdapter messageAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView=findViewById(R.id.recyclerView);
        messageAdapter=new MomentsMessageAdapter(this,recyclerView);
        messageAdapter.figList(0,null,0.5f);
        // The adapter is configured and built before any data arrives, so setDatas in the response
        // only has to fill it.
        messageAdapter.build();
        getData();
    }

    private void getData() {
        httpPost(HttpRequest.momentsMsgList(), new HttpCallback<List<MomentsMessage>>() {
            @Override
            public void onResponse(RespEntity<List<MomentsMessage>> entity) {
                 // Replaces whatever the adapter held with the server's list.
                 messageAdapter.setDatas(entity.getResult());
            }
        });
    }

    @Override
    public void initToolbar(Toolbar mToolbar) {
        super.initToolbar(mToolbar);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_moments_message;
    }
}

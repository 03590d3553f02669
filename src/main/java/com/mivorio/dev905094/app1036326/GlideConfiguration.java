package com.mivorio.dev905094.app1036326;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
        @Override
        public final void a(GlideBuilder builder) {
                // Images decode at full 32-bit colour, trading memory for quality over the
                // lower-precision default.
                builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
        }
}

<a href="chapter1.html"><h1>Aurora</h1><p>Demo chapter</p><div>1</div></a>

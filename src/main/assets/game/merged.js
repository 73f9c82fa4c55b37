var merged = {version: 1, images: ["assets/module/Loading/loading.jpg", "assets/module/Login/logo.png", "assets/module/Login/bg.jpg", "assets/module/Role/hero.png"]};
game.start(merged);
